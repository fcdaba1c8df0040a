/*
 * Tests whether a record's named field, read as text, begins with a fixed prefix;
 * PrefixQueryDeserialize builds it from a one-entry JSON object.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider;

import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

@JsonDeserialize(using = PrefixQueryDeserialize.class)
public class PrefixQuery implements Query {
	private String field;
	private String value;

	public PrefixQuery(String field, String value) {
		this.field = field;
		this.value = value;
	}

	/**
	 * A missing or null field gives false. Otherwise the value's toString() is compared, so field
	 * host with prefix web accepts {host: web01}.
	 */
	public <T> boolean query(Map<String, T> target) {
		T obj = target.get(field);
		if (obj != null) {
			return obj.toString().startsWith(value);
		}
		return false;
	}

}
