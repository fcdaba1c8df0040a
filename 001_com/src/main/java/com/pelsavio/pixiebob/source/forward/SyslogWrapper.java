/*
 * Supplies one syslog message text. SyslogForwarder calls it again after a pause.
 */
package com.pelsavio.pixiebob.source.forward;

public interface SyslogWrapper {
	String formatMessage();
}
