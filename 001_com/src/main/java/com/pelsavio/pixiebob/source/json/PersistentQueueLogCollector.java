/*
 * Routes each collected message by category. collect puts the message onto the persistent queue
 * named in persistentQueueMap and counts it in StatisticService. collectError writes the data to
 * the category's error logger named in loggerNames. Both maps are Spring beans injected by SpEL,
 * so the set of categories is fixed by configuration.
 */
package com.pelsavio.pixiebob.source.json;

import com.pelsavio.pixiebob.source.LogCollector;
import com.pelsavio.pixiebob.source.exception.PixiebobException;
import com.pelsavio.pixiebob.source.queue.PersistentQueue;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Puts collected logs into the persistent queue of their category and writes
 * errors to the error logger of the category.
 */
@Component("persistentQueueLogCollector")
public class PersistentQueueLogCollector implements LogCollector {
    private Logger logger = LogManager.getLogger(this.getClass());

    /**
     * The persistent queue for log processing.
     */
    @Value("#{persistentQueueMap}")
    private Map<String, PersistentQueue> queueMap;

    /**
     * The logger names of each category; the value is the error logger name.
     */
    @Value("#{loggerNames}")
    private Map<String, Map.Entry<String, String>> loggerNameMap;

    @Autowired
    private StatisticService statisticService;

    @Override
    public void collect(String category, String message) {
        PersistentQueue queue = queueMap.get(category);
        // The guard avoids building debug output for every message when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("queue = {}", queue);
            logger.debug("message = {}", message);
        }
        // The count is taken only after put succeeds. Because both calls share the try, a failure
        // in count is also reported as FAIL_TO_INSERT_QUEUE even though the message is already
        // queued.
        if (queue != null) {
            try {
                queue.put(message);
                statisticService.count(category);
            } catch (Exception e) {
                throw new PixiebobException(PixiebobException.ErrorType.FAIL_TO_INSERT_QUEUE, e);
            }
        } else {
            // An unknown category is an error for data, unlike collectError, which only logs it.
            throw new PixiebobException(PixiebobException.ErrorType.UNDEFINE_QUEUE_COLLECTOR, category);
        }
    }

    @Override
    public void collectError(String category, Object data) {
        // Only the entry's value, the error logger name, is used here; the data goes out at info
        // level on that logger.
        Map.Entry<String, String> entry = loggerNameMap.get(category);
        if (entry != null) {
            String loggerName = entry.getValue();
            LogManager.getLogger(loggerName).info(data);
        } else {
            logger.error("There is no error logger of category: {}", category);
        }
    }
}
