/*
 * Matches a report info map against must and should term clauses read from JSON. Raw clause maps
 * are turned into TermMatcher instances once, on the first isMatch call, and kept for later calls.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

class BooleanMatcher implements Matcher{
	@JsonProperty("must")
	private List<Map<String, Object>> rawMust;
	@JsonProperty("should")
	private List<Map<String, Object>> rawShoud;
	
	/**
	 * Set once both lists are built; init() does nothing after that.
	 */
	private boolean isInit;
	private List<Matcher> must;
	private List<Matcher> should;
	
	@Override
	public boolean isMatch(Map<String, Object> reportInfoMap) {
		init();
		
		// When must has entries, every must matcher has to succeed and should is not consulted.
		// Otherwise at least one should matcher has to succeed, so with both lists empty the
		// result is false.
		boolean isMatchRet = false;
		
		// has must clause
		if (must.size() > 0) {
			isMatchRet = true;
			
			for(Matcher matcher:must) {
				isMatchRet &= matcher.isMatch(reportInfoMap);
				if (!isMatchRet) {
					break;
				}
			}
		}
		// has should clause
		else {
			boolean isMatchTmp = false;
			for(Matcher matcher:should) {
				isMatchTmp |= matcher.isMatch(reportInfoMap);
				if (isMatchTmp) {
					isMatchRet = true;
					break;
				}
			}
		}
		
		return isMatchRet;
	}
	
	private void init() {
		if (!isInit) {
			must = createMatcherList(rawMust);
			should = createMatcherList(rawShoud);
			
			isInit = true;
		}
	}	
	
	private List<Matcher> createMatcherList(List<Map<String, Object>> rawMatcherList){
		List<Matcher> list = new ArrayList<Matcher>();
		
		if (rawMatcherList == null) {
			return list;
		}
		
		// Clauses that yield no matcher are skipped.
		for(int i=0; i<rawMatcherList.size(); i++) {
			Matcher matcher = createMatcher(rawMatcherList.get(i));
			if (matcher != null) {
				list.add(matcher);
			}
		}
		
		return list;
	}
	
	private Matcher createMatcher(Map<String, Object> rawMatcher) {
		Matcher matcher = null;
		Object rawTermMatcher;
		
		// Only a "term" entry builds a matcher; a clause without it returns null.
		if ((rawTermMatcher = rawMatcher.get("term")) != null) {
			matcher = new TermMatcher((Map<String, Object>) rawTermMatcher);			
		}

		return matcher;
	}
}
