/*
 * Entry point that processes one message and reports the outcome as a Result.
 */
package com.pelsavio.pixiebob.source;

import com.pelsavio.pixiebob.source.util.Footprint;

public interface LogHandler {
	@Footprint(debugOnly = true)
	Result handle(Object msg);
}
