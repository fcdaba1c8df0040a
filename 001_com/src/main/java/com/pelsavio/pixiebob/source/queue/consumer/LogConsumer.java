/*
 * Contract for consumers handed a list of raw queue messages.
 */
package com.pelsavio.pixiebob.source.queue.consumer;

import java.util.List;

public interface LogConsumer {
    void consume(List<String> messages);
}
