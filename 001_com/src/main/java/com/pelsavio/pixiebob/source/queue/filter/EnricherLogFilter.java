/*
 * Stamps each log event with the current UTC time and its header category, as dddTimestamp and
 * dddLogType, then returns the same event.
 */
package com.pelsavio.pixiebob.source.queue.filter;

import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.springframework.stereotype.Component;

@Component("enricherLogFilter")
public class EnricherLogFilter implements LogFilter<JsonLogEvent> {
    @Override
    public JsonLogEvent execute(JsonLogEvent logEvent) {
        // A fresh formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe, between threads. With UTC, ZZ prints the offset as +0000.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        logEvent.put("dddTimestamp", fmt.format(new Date()));
        logEvent.put("dddLogType", logEvent.getHeader().getCategory());
        return logEvent;
    }
}
