/*
 * Parses a message that is a map of sections: two of them, LuwakAgent and Log, are flattened into
 * one prefixed map and wrapped as a JsonLogSource. Decorated messages are unwrapped and decorated
 * as in AbstractLogParser, and the bean is created only after logProcessorConfiguration.
 */
package com.pelsavio.pixiebob.source;

import com.pelsavio.pixiebob.source.decorator.Decorator;
import com.pelsavio.pixiebob.source.json.JsonLogSource;
import com.pelsavio.pixiebob.source.tools.LogTool;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component("objectLogParser")
@DependsOn("logProcessorConfiguration")
public class ObjectLogParser implements LogParser {
    
    @Value("#{logTools}")
    protected Map<String, LogTool> logTools;

    @SuppressWarnings("unchecked")
    public LogSource parse(Object msg) {
        if (msg instanceof DecoratedMessage) {
            DecoratedMessage dm = (DecoratedMessage) msg;

            LogSource logSource = toLogSource((Map<String, Map<String, String>>) dm.getMessage());
            Decorator decorator = dm.getDecorator();
            if (decorator != null) {
                logSource = decorator.decorate(logSource);
            }

            return logSource;
        } else {
            return toLogSource((Map<String, Map<String, String>>) msg);
        }
    }

    /**
     * The prefixes keep equal inner keys from different sections apart. Example: LuwakAgent
     * {id=a1} and Log {id=7} become LuwakAgent_id=a1 and Log_id=7. A message lacking either
     * section throws NullPointerException, and other sections are ignored.
     */
    private LogSource toLogSource(Map<String, Map<String, String>> log){
        Map<String, String> values = new HashMap<>();
        
        for(Map.Entry<String, String> entry : log.get("LuwakAgent").entrySet()){
            values.put("LuwakAgent_"+entry.getKey(), entry.getValue());
        }
        
        for(Map.Entry<String, String> entry : log.get("Log").entrySet()){
            values.put("Log_"+entry.getKey(), entry.getValue());
        }
        
        return new JsonLogSource(values, "", logTools);
    }   
    
}
