// Small stand-in for Logstash's acked queue, written for this project (not Logstash's code).
package org.logstash.ackedqueue;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Elements handed out by {@link Queue#readBatch}. {@link #close()} acknowledges them; an unclosed
 * batch stays unacknowledged (not handed out again while the queue is open, redelivered after a
 * reopen).
 */
public class Batch implements Closeable {
    private final Queue queue;
    private final int generation;
    private final List<Queueable> elements;
    private final long[] seqNums;
    private final long bytes;
    private boolean acked;

    Batch(Queue queue, int generation, List<Queueable> elements, long[] seqNums, long bytes) {
        this.queue = queue;
        this.generation = generation;
        this.elements = Collections.unmodifiableList(elements);
        this.seqNums = seqNums;
        this.bytes = bytes;
    }

    public List<? extends Queueable> getElements() {
        return elements;
    }

    public int size() {
        return elements.size();
    }

    /** Acknowledges every element of this batch. A second close does nothing. */
    @Override
    public synchronized void close() throws IOException {
        if (acked) {
            return;
        }
        queue.ack(generation, seqNums, bytes);
        acked = true;
    }
}
