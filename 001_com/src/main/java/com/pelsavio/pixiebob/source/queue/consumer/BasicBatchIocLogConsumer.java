/*
 * Handles a batch of raw messages as one unit. Each message is parsed into an IOC event in order,
 * the whole list runs through the list filters, and the result goes to the endpoint in a single
 * call. A rollback exception is rethrown. Any other failure is logged, and doFinally then reports
 * every raw message of the batch to the collector. A single message is wrapped in a one-element
 * batch and takes the same path.
 */
package com.pelsavio.pixiebob.source.queue.consumer;

import com.pelsavio.pixiebob.logformat.json.JsonIocLogEvent;
import com.pelsavio.pixiebob.source.LogCollector;
import com.pelsavio.pixiebob.source.exception.RollbackException;
import com.pelsavio.pixiebob.source.queue.IocLogEventTransformer;
import com.pelsavio.pixiebob.source.queue.endpoint.LogEndpoint;
import com.pelsavio.pixiebob.source.queue.filter.LogFilter;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("basicBatchIocLogConsumer")
public class BasicBatchIocLogConsumer implements LogConsumer {
    private Logger logger = LogManager.getLogger(this.getClass());

    @Value("${log.process.batch.size}")
    private int batchSize;

    private List<LogFilter<List<JsonIocLogEvent>>> filters;

    private LogEndpoint<List<JsonIocLogEvent>> logEndpoint;

    @Autowired
    private IocLogEventTransformer iocLogEventTransformer;

    @Autowired
    private StatisticService statisticService;

    @Autowired
    @Qualifier("persistentQueueLogCollector")
    private LogCollector logCollector;

    public void consume(String message) {
        List<String> messages = new ArrayList<>();
        messages.add(message);
        consume(messages);
    }

    @Override
    public void consume(List<String> messages) {
        Throwable throwable = null;
        // Filled in message order, so index i matches messages.get(i). If message k fails to
        // parse, this list holds only the first k events.
        List<JsonIocLogEvent> events = new ArrayList<>(messages.size());
        try {
            for (String message : messages) {
                events.add(iocLogEventTransformer.fromJson(message));
            }

            // Each filter receives the previous filter's output. With no filters, the endpoint
            // gets the parsed list itself.
            List<JsonIocLogEvent> filtered = events;
            if (filters != null) {
                for (LogFilter<List<JsonIocLogEvent>> filter : filters) {
                    filtered = filter.execute(filtered);
                }
            }
            logEndpoint.handleLog(filtered);
        } catch (RollbackException e) {
            throwable = e;
            throw e;
        } catch (Exception ex) {
            throwable = ex;
            logger.error(ex, ex);
        } catch (Error error) {
            throwable = error;
            logger.error(error, error);
        } finally {
            try {
                doFinally(messages, events, throwable);
            } catch (Throwable t) {
                logger.error("Batch log consumer do finally action failed.", t);
            }
        }
    }

    public void setFilters(List<LogFilter<List<JsonIocLogEvent>>> filters) {
        this.filters = filters;
    }

    public void setLogEndpoint(LogEndpoint<List<JsonIocLogEvent>> logEndpoint) {
        this.logEndpoint = logEndpoint;
    }

    /**
     * On a non-rollback failure every message of the batch is collected as an error, even ones
     * that were parsed or filtered out before the failure. On a rollback only a warning is logged,
     * because the exception itself goes on to the caller.
     */
    protected void doFinally(List<String> messages, List<JsonIocLogEvent> events, Throwable throwable) {
        if (throwable != null) {
            if (!(throwable instanceof RollbackException)) {
                // Example: take three messages where the second fails to parse. Events then holds
                // one entry, so the first message gets its own category and the second and third
                // get null.
                for (int i = 0; i < messages.size(); i++) {
                    // A message that was not parsed has no category; the null key takes it.
                    String category = i < events.size() ? events.get(i).getHeader().getCategory() : null;
                    String message = messages.get(i);
                    logCollector.collectError(category, message);
                }
            } else {
                logger.warn("RollbackException occurred", throwable);
            }
        }
    }
}
