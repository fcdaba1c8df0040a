/*
 * Evaluates a boolean filter tree over a header map. It combines must, must_not and should lists
 * of child queries read from JSON. The three lists are deserialized through QueryListDeserialize.
 * query() picks one evaluation path from which lists are non-empty and recurses into each child's
 * query(). Must children are ANDed, must_not children are negated and ANDed, and should children
 * are ORed only when neither of the other two lists has entries.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

public class BoolQuery implements Query {
	@JsonProperty("must")
	@JsonDeserialize(using = QueryListDeserialize.class)
	private List<Query> mustQueryList;
	
	@JsonProperty("must_not")
	@JsonDeserialize(using = QueryListDeserialize.class)
	private List<Query> mustnotQueryList;
	
	@JsonProperty("should")
	@JsonDeserialize(using = QueryListDeserialize.class)
	private List<Query> shouldQueryList;
	
	/**
	 * Bit mask of the non-empty lists, rewritten on every query() call: 4 for must, 2 for
	 * must_not, 1 for should.
	 */
	private int booleanType;
	
	
	public List<Query> getMustQueryList() {
		return mustQueryList;
	}

	public void setMustQueryList(List<Query> mustQueryList) {
		this.mustQueryList = mustQueryList;
	}

	public List<Query> getMustnotQueryList() {
		return mustnotQueryList;
	}

	public void setMustnotQueryList(List<Query> mustnotQueryList) {
		this.mustnotQueryList = mustnotQueryList;
	}

	public List<Query> getShouldQueryList() {
		return shouldQueryList;
	}

	public void setShouldQueryList(List<Query> shouldQueryList) {
		this.shouldQueryList = shouldQueryList;
	}

	@Override
	public <T> boolean query(Map<String, T> queryHeaderMap) {		
		Boolean result = null;

		// Example: must and should non-empty with must_not null gives 1<<2 | 0<<1 | 1<<0 = 5, so
		// case 5 runs. An empty list counts as absent, the same as null.
		booleanType = ((mustQueryList != null && (!mustQueryList.isEmpty())) ? 1 : 0) << 2
				| ((mustnotQueryList != null && (!mustnotQueryList.isEmpty())) ? 1 : 0) << 1
				| ((shouldQueryList != null && (!shouldQueryList.isEmpty())) ? 1 : 0) << 0;
		
		// Mask 0 matches no case and leaves result null.
		switch (booleanType) {
		case 4: // only must
			for (Query query : mustQueryList) {
				boolean queryRet = query.query(queryHeaderMap);
				result = (result == null) ? queryRet : (result && queryRet);
				// This break only leaves the for loop, stopping at the first failing child; the
				// break after the loop leaves the switch.
				if (!result)
					break;				
			}
			break;
		
		case 5: // must, should is ignored
			for (Query query : mustQueryList) {
				boolean queryRet = query.query(queryHeaderMap);
				result = (result == null) ? queryRet : (result && queryRet);
				if (!result)
					break;				
			}
			break;
			
		case 2: // only must_not
			for (Query query : mustnotQueryList) {
				boolean queryRet = query.query(queryHeaderMap);
				result = (result == null) ? (!queryRet) : (result && (!queryRet));
				if (!result)
					break;				
			}
			break;
		case 3: // must_not, should is ignored
			for (Query query : mustnotQueryList) {
				boolean queryRet = query.query(queryHeaderMap);
				result = (result == null) ? (!queryRet) : (result && (!queryRet));
				if (!result)
					break;				
			}
			break;
			
		case 1: // only should
			for (Query query : shouldQueryList) {
				boolean queryRet = query.query(queryHeaderMap);
				result = (result == null) ? queryRet : (result || queryRet);
				// Should evaluation stops at the first child returning true.
				if (result)
					break;				
			}
			break;
			
		case 6: // must and must_not
			for (Query query : mustQueryList) {
				boolean queryRet = query.query(queryHeaderMap);
				result = (result == null) ? queryRet : (result && queryRet);
				if (!result)
					break;				
			}
			
			// Runs even when the must loop ended false, but then result stays false and this loop
			// stops after its first child.
			for (Query query : mustnotQueryList) {
				boolean queryRet = query.query(queryHeaderMap);
				result = (result == null) ? (!queryRet) : (result && (!queryRet));
				if (!result)
					break;				
			}			
			break;
			
			
		case 7: // must and must_not, should is ignored
			for (Query query : mustQueryList) {
				boolean queryRet = query.query(queryHeaderMap);
				result = (result == null) ? queryRet : (result && queryRet);
				if (!result)
					break;				
			}
			
			for (Query query : mustnotQueryList) {
				boolean queryRet = query.query(queryHeaderMap);
				result = (result == null) ? (!queryRet) : (result && (!queryRet));
				if (!result)
					break;				
			}			
			break;			
		}
					
		// No clause at all matches every header map.
		return result == null || result;
	}
}
