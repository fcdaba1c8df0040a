/*
 * Tests a report info map; implemented by BooleanMatcher and TermMatcher.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider;

import java.util.Map;

interface Matcher {
	public boolean isMatch(Map<String, Object> reportInfoMap);
}
