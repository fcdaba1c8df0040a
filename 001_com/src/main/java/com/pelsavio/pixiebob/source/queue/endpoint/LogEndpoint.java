/*
 * One-method contract through which each endpoint receives one item of type T, a single event or a
 * list.
 */
package com.pelsavio.pixiebob.source.queue.endpoint;

public interface LogEndpoint<T> {
	public void handleLog(T log);
}
