/*
 * Query that succeeds when the header map holds the configured field as a key; the value under
 * that key is not inspected.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider;

import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

@JsonDeserialize(using = ExistQueryDeserialize.class)
public class ExistQuery implements Query {
	private String field;
	
	public ExistQuery(String field) {
		this.field = field;
	}

	@Override
	public <T> boolean query(Map<String, T> queryHeaderMap) {
		return queryHeaderMap.containsKey(field);
	}
}
