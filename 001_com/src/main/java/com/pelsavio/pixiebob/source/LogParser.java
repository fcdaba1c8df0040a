/*
 * Converts one raw log object into a parsed value of type T.
 */
package com.pelsavio.pixiebob.source;

public interface LogParser<T> {
	public T parse(Object log);
}
