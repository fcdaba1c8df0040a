// Small stand-in for Logstash's acked queue, written for this project (not Logstash's code).
package org.logstash.ackedqueue.io;

/** Creates the {@link CheckpointIO} of a queue; dirPath is null for an in-memory queue. */
public interface CheckpointIOFactory {
    CheckpointIO build(String dirPath);
}
