/*
 * Log collector whose logger names are the base class's incoming and error names with "_JSON"
 * appended. init sets both names after injection, and getLogger creates the log4j logger once on
 * first use and then reuses it.
 */
package com.pelsavio.pixiebob.source.json;

import com.pelsavio.pixiebob.source.AbstractLogCollector;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component("jsonLogCollector")
public class JsonLogCollector extends AbstractLogCollector {
    private String loggerName;
    private Logger incomingLogger;
    private String errorLoggerName;

    @PostConstruct
    public void init() {
        this.loggerName = super.getIncomingLogger() + "_JSON";
        this.errorLoggerName = super.getErrorLogger() + "_JSON";
    }

    @Override
    protected String getErrorLoggerName() {
        return errorLoggerName;
    }

    @Override
    protected String getLoggerName() {
        return loggerName;
    }

    @Override
    protected Logger getLogger() {
        // Lazily created because loggerName is only known after init has run; the cached logger is
        // returned on every later call.
        if (incomingLogger == null) {
            incomingLogger = LogManager.getLogger(loggerName);
        }
        return incomingLogger;
    }
}
