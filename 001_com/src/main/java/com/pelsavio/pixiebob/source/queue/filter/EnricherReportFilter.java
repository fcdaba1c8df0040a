/*
 * Adds the current UTC time and the report category to the report's extension map as dddTimestamp
 * and dddLogType. Any failure, such as a null extension map, is caught and recorded as
 * InternalError on the report. The report is returned either way.
 */
package com.pelsavio.pixiebob.source.queue.filter;

import com.pelsavio.pixiebob.source.report.JsonReportSource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component("enricherReportFilter")
public class EnricherReportFilter implements LogFilter<JsonReportSource> {

    private final Logger logger = LogManager.getLogger(this.getClass());

    @Override
    public JsonReportSource execute(JsonReportSource report) {
        try {
            // A new formatter per call, since SimpleDateFormat is not thread-safe; in UTC the ZZ
            // offset prints as +0000, without the colon the Joda pattern elsewhere expects.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ");
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            report.getExtension().put("dddTimestamp", fmt.format(new Date()));
            report.getExtension().put("dddLogType", report.getCategory());
        } catch (Throwable e) {
            report.setStatus(JsonReportSource.JsonReportStatus.InternalError, e.getMessage());
            logger.error("Internal error.", e);
        }
        return report;
    }
}
