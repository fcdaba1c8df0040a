/*
 * Converts one event into a syslog wrapper. SyslogForwarder skips any event that maps to null.
 */
package com.pelsavio.pixiebob.source.forward;

public interface SyslogMapper<T> {
	<E extends SyslogWrapper> E mapping(T t);
}
