/*
 * Writes data and error messages straight to log4j loggers instead of queues. For each category,
 * loggerNames gives a pair whose key is the data logger name and whose value is the error logger
 * name. "_JSON" is appended to each name, and the loggers are created once and cached in
 * loggerMap.
 */
package com.pelsavio.pixiebob.source.json;

import com.pelsavio.pixiebob.source.LogCollector;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("simpleLogCollector")
public class SimpleLogCollector implements LogCollector {
    /**
     * The mapping between the category and the logger name of data and error.
     */
    @Value("#{loggerNames}")
    private Map<String, Map.Entry<String, String>> loggerNameMap;

    /**
     * Cache keyed by the unsuffixed logger name, filled lazily by getLogger.
     */
    private Map<String, Logger> loggerMap = new HashMap<>();
    protected Logger logger = LogManager.getLogger(SimpleLogCollector.class);

    @Override
    public void collect(String category, String data) {
        Logger logger = getLogger(category, true);
        if (logger != null) {
            logger.info(data);
        }
    }

    /**
     * For example, the entry ("app", "app_err") gives the data logger "app_JSON" and the error
     * logger "app_err_JSON". An unknown category is logged on the class logger and yields null, so
     * collect and collectError silently drop that message.
     */
    private Logger getLogger(String category, boolean isData) {
        Logger logger = null;
        Map.Entry<String, String> entry = loggerNameMap.get(category);
        if (entry != null) {
            String loggerName = isData ? entry.getKey() : entry.getValue();
            logger = loggerMap.get(loggerName);
            if (logger == null) {
                logger = LogManager.getLogger(String.format("%s_JSON", loggerName));
                loggerMap.put(loggerName, logger);
            }
        } else {
            this.logger.error("The given category does not have logger. Category: {}", category);
        }
        return logger;
    }

    @Override
    public void collectError(String category, Object data) {
        Logger errorLogger = getLogger(category, false);
        if (errorLogger != null) {
            errorLogger.info(data);
        }
    }
}
