/*
 * Turns a raw message into a LogSource through the subclass's toLogSource. A DecoratedMessage is
 * first unwrapped and its inner message converted; the result then goes through the decorator when
 * one is present, so the decorator always works on a LogSource that is already built.
 */
package com.pelsavio.pixiebob.source;

import com.pelsavio.pixiebob.source.decorator.Decorator;
import com.pelsavio.pixiebob.source.tools.LogTool;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;

public abstract class AbstractLogParser implements LogParser {
    protected abstract LogSource toLogSource(Object msg);
    
    @Value("#{logTools}")
    protected Map<String, LogTool> logTools;

    public LogSource parse(Object msg) {
        if (msg instanceof DecoratedMessage) {
            DecoratedMessage dm = (DecoratedMessage) msg;

            LogSource logSource = toLogSource(dm.getMessage());
            Decorator decorator = dm.getDecorator();
            if (decorator != null) {
                logSource = decorator.decorate(logSource);
            }

            return logSource;
        } else {
            return toLogSource(msg);
        }
    }
}
