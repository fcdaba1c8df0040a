package com.pelsavio.pixiebob.source;

public interface LogCollector {
	/**
	 * The second argument is the formatted log line; AbstractLogCollector writes it as
	 * the log entry.
	 */
	void collect(String category, String log);
    void collectError(String category, Object msg);
}
