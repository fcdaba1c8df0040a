package com.pelsavio.pixiebob.source.queue;

import com.pelsavio.pixiebob.source.queue.consumer.LogConsumer;

/**
 * PersistentQueue interface. It provides basic operation APIs to operate the
 * queue.
 *
 */
public interface PersistentQueue {

	/**
	 * Put a message to queue tail.
	 * 
	 * @param message - message
	 */
	void put(String message);

	/**
	 * Get queue size.
	 * 
	 * @return queue size.
	 */
	long getQueueCount();

	/**
	 * Consume messages in the queue.
	 * 
	 * @param batchSize - batch size
	 * @param consumer - consumer
	 * @return - the number of messages successfully consumed.
	 */
	int consume(int batchSize, LogConsumer consumer);

	/**
	 * Drop messages from the queue.
	 * 
	 * @param batchSize - batch size
	 * @return - the number of messages successfully dropped.
	 */
	int drop(int batchSize);

}
