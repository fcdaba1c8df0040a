/*
 * Common contract for the record filters built from JSON: each one answers true or false for a map
 * of field names to values.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider;

import java.util.Map;

public interface Query {

	/**
	 * Implementations read fields by key from target. The type parameter lets any map value type
	 * be tested.
	 */
	public abstract <T> boolean query(Map<String, T> target);
}
