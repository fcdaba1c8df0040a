package com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider;

import java.util.Collection;
import java.util.Map;

/**
 * The "term" clause of a report matcher, e.g. {"type": "VA"}: every named field must hold the
 * given value. A field read several times from the report holds a list, and then one of its
 * elements must equal the value.
 */
class TermMatcher implements Matcher {
	private Map<String, Object> terms;

	public TermMatcher(Map<String, Object> terms) {
		this.terms = terms;
	}

	@Override
	public boolean isMatch(Map<String, Object> reportInfoMap) {
		for (Map.Entry<String, Object> term : terms.entrySet()) {
			Object value = reportInfoMap.get(term.getKey());
			String expected = String.valueOf(term.getValue());
			boolean matched = value instanceof Collection
					? ((Collection<?>) value).stream().anyMatch(v -> expected.equals(String.valueOf(v)))
					: value != null && expected.equals(String.valueOf(value));
			if (!matched) {
				return false;
			}
		}
		return true;
	}
}
