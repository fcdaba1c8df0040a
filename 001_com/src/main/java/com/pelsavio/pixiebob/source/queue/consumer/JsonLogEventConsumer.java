/*
 * Consumes single JSON log messages through the base pipeline, parsing each one with the
 * transformer. After any failure it counts the message as failed in the statistics and stores the
 * raw message as an error under the event's category.
 */
package com.pelsavio.pixiebob.source.queue.consumer;

import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;
import com.pelsavio.pixiebob.source.LogCollector;
import com.pelsavio.pixiebob.source.queue.JsonLogEventTransformer;
import com.pelsavio.pixiebob.source.util.StatisticService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("jsonLogEventConsumer")
public class JsonLogEventConsumer extends BaseLogConsumer<JsonLogEvent> {

    @Autowired
    private JsonLogEventTransformer logEventTransformer;

    @Autowired
    private StatisticService statisticService;

    @Autowired
    @Qualifier("persistentQueueLogCollector")
    private LogCollector logCollector;

    @Override
    public JsonLogEvent transform(String message) {
        return logEventTransformer.fromJson(message);
    }

    @Override
    protected void doFinally(String message, JsonLogEvent event, Throwable throwable) {
        // Rollback failures are counted and collected here as well, because throwable is set for
        // them before doFinally runs.
        if (throwable != null) {
            statisticService.addFailedProcessedLog();
            // A message that was not parsed has no event; the null key takes it.
            logCollector.collectError(event == null ? null : event.getHeader().getCategory(), message);
        }
    }
}
