/*
 * Runs the shared log processor over one JSON log event and returns a new event with the same
 * header and the processed payload. Each call builds a LogProcessor and a JSON-format
 * LogConstraint, and the processor chooses a record processor for the payload. Up to three stages
 * then run in a fixed order: pre-transform, single tagging, post-transform. The flags set at
 * construction decide which stages run, and the no-argument constructor enables all three.
 */
package com.pelsavio.pixiebob.source.queue.filter;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogConstraint;
import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessor;
import com.pelsavio.pixiebob.dataimport.logProcessor.RecordProcessor;
import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;

import java.util.Map;

import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component("normalizationLogFilter")
@DependsOn("logProcessorConfiguration")
public class NormalizationLogFilter implements LogFilter<JsonLogEvent> {
    private boolean enablePreTransform;
    private boolean enableSingleTagging;
    private boolean enablePostTransform;

    public NormalizationLogFilter() {
        this(true, true, true);
    }

    public NormalizationLogFilter(boolean enablePreTransform, boolean enableSingleTagging, boolean enablePostTransform) {
        this.enablePreTransform = enablePreTransform;
        this.enableSingleTagging = enableSingleTagging;
        this.enablePostTransform = enablePostTransform;
    }

    @Override
    public JsonLogEvent execute(JsonLogEvent value) {
        LogProcessor logProcessor = new LogProcessor();
        LogConstraint logConstraint = new LogConstraint();
        logConstraint.setLogFormat("JSON");
        Map<String, Object> source = value.getPayload();
        logProcessor.selectLogProcessor(source, logConstraint);
        RecordProcessor recordProcessor = logProcessor.getRecordProcessor(source, null, null);
        if (enablePreTransform) {
            recordProcessor.execPreTransform();
        }
        if (enableSingleTagging) {
            recordProcessor.execSingleTagging();
        }
        if (enablePostTransform) {
            recordProcessor.execPostTransform();
        }
        // The input event is not returned; its header is reused around the processor's result.
        return new JsonLogEvent(value.getHeader(), recordProcessor.getResult(false));
    }
}
