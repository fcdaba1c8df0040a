/*
 * Sends each log event to the filter registered under its header category and returns that
 * filter's result; an event whose category has no entry is returned unchanged.
 */
package com.pelsavio.pixiebob.source.queue.filter;

import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;

import java.util.Map;

public class CompositeFilter implements LogFilter<JsonLogEvent> {
	private Map<String, LogFilter<JsonLogEvent>> logFilters;

	public CompositeFilter(Map<String, LogFilter<JsonLogEvent>> filters) {
		this.logFilters = filters;
	}

	@Override
	public JsonLogEvent execute(JsonLogEvent logEvent) {
		String category = logEvent.getHeader().getCategory();
		LogFilter<JsonLogEvent> filter = logFilters.get(category);
		if (filter != null) {
			// The chosen filter's return value is passed back, not necessarily the same event
			// object.
			return filter.execute(logEvent);
		} else {
			return logEvent;
		}
	}
}
