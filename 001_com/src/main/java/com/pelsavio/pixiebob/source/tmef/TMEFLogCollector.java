/*
 * Log collector whose incoming and error logger names are the base collector's values with _TMEF
 * appended, set in init after construction.
 */
package com.pelsavio.pixiebob.source.tmef;

import com.pelsavio.pixiebob.source.AbstractLogCollector;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component("tmefLogCollector")
public class TMEFLogCollector extends AbstractLogCollector {

    private String loggerName;
    private Logger incomingLogger;
    private String errorLoggerName;

    @PostConstruct
    public void init() {
        loggerName = super.getIncomingLogger() + "_TMEF";
        errorLoggerName = super.getErrorLogger() + "_TMEF";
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
        if (incomingLogger == null) {
            // Created on the first call and cached, so init must already have run; loggerName is
            // read only once, here.
            incomingLogger = LogManager.getLogger(loggerName);
        }
        return incomingLogger;
    }
}
