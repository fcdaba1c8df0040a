/*
 * Applies a report category's pre-transform groups to the report's extension fields in place.
 * execute looks up the Report for the category and hands its list of group references to
 * execTransform. Each group is a list of CallFunction steps run in order. Each step reads its
 * inputs from the extension, calls the named function and writes its outputs back, so a later step
 * sees earlier outputs.
 */
package com.pelsavio.pixiebob.source.queue.filter;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessorConf;
import com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider.CallFunction;
import com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider.Report;
import com.pelsavio.pixiebob.source.report.JsonReportSource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component("normalizationReportFilter")
public class NormalizationReportFilter implements LogFilter<JsonReportSource> {
    private static final Logger logger = LogManager.getLogger(NormalizationReportFilter.class);
    private LogProcessorConf conf = LogProcessorConf.getInstance();
    @Override
    public JsonReportSource execute(JsonReportSource value) {
        String category = value.getCategory();
        Report report = conf.getReport(category);
        // An unknown category leaves the report unchanged.
        if (report != null) {
            List<String> transformRef = report.getPreTransform();
            execTransform(transformRef, value);
        }
        return value;
    }

    private void execTransform(List<String> transformRef, JsonReportSource value) {
        if (transformRef != null) {
            Iterator<String> iterator = transformRef.iterator();

            while (iterator.hasNext()) {
                String ref = iterator.next();
                List<CallFunction> transforms = conf.getTransformGroup(ref);
                // The try covers one group, so a throw skips that group's remaining steps while
                // later groups still run. A reference with no group also lands here, and the
                // report is marked FailedToNormalize.
                try {
                    Iterator<CallFunction> it = transforms.iterator();
                    while (it.hasNext()) {
                        CallFunction functionDefinition = it.next();
                        Map<String, Object> inputArgs = getBindingArgInMap(functionDefinition, value);
                        Map<String, Object> outputArgs = conf.getFunction(functionDefinition.getFunction()).exec(inputArgs);
                        bindingArgOut(functionDefinition, outputArgs, value);
                    }
                } catch (Throwable t) {
                    value.setStatus(JsonReportSource.JsonReportStatus.FailedToNormalize, t.getMessage());
                    logger.error(t, t);
                }
            }
        }
    }

    /**
     * Each in-argument entry maps a function parameter name (key) to an extension field name
     * (value). Missing or null fields are left out rather than passed as null, and with no
     * extension the map is empty. Entry "p"->"f" with extension f=7 gives {p=7}.
     */
    private Map<String, Object> getBindingArgInMap(CallFunction functionDefinition, JsonReportSource value) {
        Map<String, Object> inputArgs = new HashMap<>();
        Map<String, String> bindingArgs = functionDefinition.getInArgMap();
        Map<String, Object> payload = value.getExtension();
        for (Map.Entry<String, String> entry: bindingArgs.entrySet()) {
            String fromArg = entry.getKey();
            String toArg = entry.getValue();
            if (payload != null) {
                Object data = value.getExtension().get(toArg);
                if (data != null) {
                    inputArgs.put(fromArg, data);
                } else {
                    logger.info("{} is null.", toArg);
                }
            }
        }
        return inputArgs;
    }

    /**
     * Works in the reverse direction: the key is the function's output name and the value is the
     * extension field to write. Null outputs do not overwrite existing fields, and nothing is
     * written without an extension.
     */
    private void bindingArgOut(CallFunction functionDefinition, Map<String, Object> outArgs, JsonReportSource value) {
        Map<String, String> bindingArgs = functionDefinition.getOutArgMap();
        Map<String, Object> payload = value.getExtension();
        for (Map.Entry<String, String> entry: bindingArgs.entrySet()) {
            String fromArg = entry.getKey();
            String toArg = entry.getValue();
            Object data = outArgs.get(fromArg);
            if (data != null && payload != null) {
                payload.put(toArg, data);
            }
        }
    }
}
