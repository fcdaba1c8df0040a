// Small stand-in for Logstash's acked queue, written for this project (not Logstash's code).
package org.logstash.ackedqueue.io;

import java.io.IOException;

/** Stores the queue's checkpoint (an opaque blob encoded by the queue), replacing it as a whole. */
public interface CheckpointIO {

    /** The last checkpoint written, or null if there is none. */
    byte[] read() throws IOException;

    /** Replaces the checkpoint; durable once this returns. */
    void write(byte[] checkpoint) throws IOException;
}
