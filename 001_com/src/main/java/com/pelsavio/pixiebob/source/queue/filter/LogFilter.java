/*
 * One processing step that takes a value and returns the value to pass on.
 */
package com.pelsavio.pixiebob.source.queue.filter;

public interface LogFilter<T> {
    T execute(T value);
}
