/*
 * Replaces a report's extension with a renamed subset chosen by its category's output type.
 * execute finds the Report, takes the output mapping named by its output type, and copies each
 * non-null source field under its output name. Fields not in the mapping are dropped. Without a
 * report or a mapping the extension stays as it was, and any throw sets InternalError.
 */
package com.pelsavio.pixiebob.source.queue.filter;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessorConf;
import com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider.Report;
import com.pelsavio.pixiebob.source.report.JsonReportSource;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component("reportOutputFilter")
public class ReportOutputFilter implements LogFilter<JsonReportSource> {
    private Logger logger = LogManager.getLogger(this.getClass());
    private LogProcessorConf conf;

    @PostConstruct
    public void init() {
        conf = LogProcessorConf.getInstance();
    }
    @Override
    public JsonReportSource execute(JsonReportSource value) {
        try {
            String reportCategory = value.getCategory();
            Report report = conf.getReport(reportCategory);
            if (report != null) {
                String outputType = report.getOutputType();
                Map<String, String> output = conf.getOutput(outputType);
                if (output != null) {
                    Map<String, Object> outputPayload = new HashMap<>();
                    Map<String, Object> inputPayload = value.getExtension();
                    // Mapping a->b over extension {a=1, c=2} gives {b=1}. A source key that is
                    // absent or null is skipped.
                    for (Map.Entry<String, String> outputItem: output.entrySet()) {
                        String originKey = outputItem.getKey();
                        String outputKey = outputItem.getValue();
                        Object val = inputPayload.get(originKey);
                        if(val != null) {
                            outputPayload.put(outputKey, val);
                        }
                    }
                    // A new map replaces the old extension rather than editing it.
                    value.setExtension(outputPayload);
                }
            }
        } catch (Throwable t) {
            value.setStatus(JsonReportSource.JsonReportStatus.InternalError, t.getMessage());
            logger.error("Internal error.", t);
        }
        return value;
    }
}
