/*
 * Tests whether a record's named field, read as text, equals a fixed string; TermQueryDeserialize
 * builds it from a one-entry JSON object.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider;

import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

@JsonDeserialize(using = TermQueryDeserialize.class)
public class TermQuery implements Query {
	private String field;
	private String value;

	public TermQuery(String field, String value) {
		this.field = field;
		this.value = value;
	}

	/**
	 * A missing or null field gives false. Comparison uses toString(), so a numeric value 200
	 * matches the string 200.
	 */
	public <T> boolean query(Map<String, T> target) {
		T obj = target.get(field);
		if (obj != null) {
			return obj.toString().equals(value);
		}
		return false;
	}

}
