/*
 * Base collector that writes formatted log lines to a logger chosen by the subclass, and raw
 * failed messages to an error logger found by name. Before writing, each call is counted per
 * category in the shared StatisticService.
 */
package com.pelsavio.pixiebob.source;

import com.pelsavio.pixiebob.source.util.Footprint;
import com.pelsavio.pixiebob.source.util.StatisticService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public abstract class AbstractLogCollector implements LogCollector {
    protected abstract Logger getLogger();

    protected abstract String getLoggerName();

    protected abstract String getErrorLoggerName();
    
    @Autowired
    private StatisticService statisticService;
    
    /**
     * Returns the name injected from the property log.logger.error.
     */
    protected String getErrorLogger() {
        return errorLogger;
    }

    protected String getIncomingLogger() {
        return incomingLogger;
    }

    @Footprint(debugOnly = true)
    public void collect(String category, String log) {
        Logger logger = getLogger();
        
        statisticService.count(category);
        
        logger.info(log);
    }

    @Value("${log.logger.incoming}")
    private String incomingLogger;

    @Value("${log.logger.error}")
    private String errorLogger;

    @Footprint(debugOnly = true)
    public void collectError(String category, Object log) {
        // The logger is looked up by name through LogManager on every call, and LogManager returns
        // the same logger for the same name.
        Logger eLogger = LogManager.getLogger(getErrorLoggerName());
        statisticService.countError(category);        

        eLogger.info(log);
    }
    
}
