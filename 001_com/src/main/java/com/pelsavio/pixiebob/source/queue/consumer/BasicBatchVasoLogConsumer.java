/*
 * Consumes batches of raw Vaso log messages. Every message in a batch is parsed in order, the
 * resulting list is run through the list filters, and the final list is passed to the endpoint in
 * one call. A rollback exception is rethrown. Other failures are logged and swallowed, and
 * doFinally then reports each raw message of the batch to the collector under its category. A
 * single message is wrapped in a one-element batch.
 */
package com.pelsavio.pixiebob.source.queue.consumer;

import com.pelsavio.pixiebob.logformat.json.JsonVasoLogEvent;
import com.pelsavio.pixiebob.source.LogCollector;
import com.pelsavio.pixiebob.source.exception.RollbackException;
import com.pelsavio.pixiebob.source.queue.VasoLogEventTransformer;
import com.pelsavio.pixiebob.source.queue.endpoint.LogEndpoint;
import com.pelsavio.pixiebob.source.queue.filter.LogFilter;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("basicBatchVasoLogConsumer")
public class BasicBatchVasoLogConsumer implements LogConsumer {
    private Logger logger = LogManager.getLogger(this.getClass());

    @Value("${log.process.batch.size}")
    private int batchSize;

    private List<LogFilter<List<JsonVasoLogEvent>>> filters;

    private LogEndpoint<List<JsonVasoLogEvent>> logEndpoint;

    @Autowired
    private VasoLogEventTransformer vasoLogEventTransformer;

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
        // Grows in step with messages, so position i refers to the same message in both lists
        // until parsing stops at a failure.
        List<JsonVasoLogEvent> events = new ArrayList<>(messages.size());
        try {
            for (String message : messages) {
                events.add(vasoLogEventTransformer.fromJson(message));
            }

            // The output of one filter is the input of the next, and the last output is what the
            // endpoint receives.
            List<JsonVasoLogEvent> filtered = events;
            if (filters != null) {
                for (LogFilter<List<JsonVasoLogEvent>> filter : filters) {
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
                logger.error("Batch vaso consumer do finally action failed.", t);
            }
        }
    }

    public void setFilters(List<LogFilter<List<JsonVasoLogEvent>>> filters) {
        this.filters = filters;
    }

    public void setLogEndpoint(LogEndpoint<List<JsonVasoLogEvent>> logEndpoint) {
        this.logEndpoint = logEndpoint;
    }

    /**
     * Non-rollback failures report the whole batch, including messages that parsed. Rollbacks only
     * log a warning here.
     */
    protected void doFinally(List<String> messages, List<JsonVasoLogEvent> events, Throwable throwable) {
        if (throwable != null) {
            if (!(throwable instanceof RollbackException)) {
                // Example: take two messages where the first fails to parse. Events is then empty,
                // so both messages are collected under the null category.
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
