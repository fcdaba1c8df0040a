/*
 * Contract for consumers that accept a list of raw messages.
 */
package com.pelsavio.pixiebob.source.queue.consumer;

import java.util.List;

public interface BatchLogConsumer {
	void consume(List<String> messages);
}
