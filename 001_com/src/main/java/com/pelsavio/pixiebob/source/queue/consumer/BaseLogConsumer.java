/*
 * Turns each raw queue message into an event of type T with the subclass's transform. The event
 * then passes through the configured filters in order, and any event that survives goes to the
 * endpoint. Rollback exceptions reach the caller, while other failures are logged and swallowed.
 * The doFinally hook runs after every message and gets the message, the last event value and any
 * failure, so subclasses can record errors.
 */
package com.pelsavio.pixiebob.source.queue.consumer;

import com.pelsavio.pixiebob.source.exception.RollbackException;
import com.pelsavio.pixiebob.source.queue.endpoint.LogEndpoint;
import com.pelsavio.pixiebob.source.queue.filter.LogFilter;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseLogConsumer<T> implements LogConsumer {

    private Logger logger = LogManager.getLogger(this.getClass());

    private List<LogFilter<T>> filters;
    private LogEndpoint<T> logEndpoint;

    public void consume(String message) {
        T event = null;
        Throwable throwable = null;
        try {
            event = transform(message);
            if (filters != null) {
                for (LogFilter<T> filter : filters) {
                    // A filter that returns null drops the event, so the later filters are skipped
                    // and the endpoint is not called.
                    if (event != null) {
                        event = filter.execute(event);
                    }
                }
            }
            logger.debug("log = {}", event);
            if (event != null) {
                logEndpoint.handleLog(event);
            }
        } catch (RollbackException e) {
            throwable = e;
            // Rethrown to the caller, but only after the finally block has run doFinally.
            throw e;
        } catch (Exception exception) {
            throwable = exception;
            logger.error(exception, exception);
        } catch (Error error) {
            throwable = error;
            logger.error(error, error);
        } finally {
            try {
                // Errors from the hook are only logged, so they never replace the outcome of the
                // message itself.
                doFinally(message, event, throwable);
            } catch (Throwable t) {
                logger.error("Log consumer do finally action failed.", t);
            }
        }
    }

    /**
     * Hook run after each message, whether or not processing failed.
     */
    protected void doFinally(String message, T event, Throwable throwable) {

    }

    public abstract T transform(String message);

    public void setFilters(List<LogFilter<T>> filters) {
        this.filters = filters;
    }

    public void setLogEndpoint(LogEndpoint<T> logEndpoint) {
        this.logEndpoint = logEndpoint;
    }

    @Override
    public void consume(List<String> messages) {
        // A RollbackException from one message ends this loop, and the later messages in the list
        // are not processed.
        for (String message : messages) {
            consume(message);
        }
    }
}
