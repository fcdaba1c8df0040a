/*
 * Builds an in-memory MemoryCheckpointIO for the given path; createQueue uses it for the
 * non-persistent queue.
 */
package com.pelsavio.pixiebob.source.queue;

import org.logstash.ackedqueue.io.CheckpointIO;
import org.logstash.ackedqueue.io.CheckpointIOFactory;
import org.logstash.ackedqueue.io.MemoryCheckpointIO;

public class MemoryCheckpointIOFactory implements CheckpointIOFactory {

    @Override
    public CheckpointIO build(String dirPath) {
        return new MemoryCheckpointIO(dirPath);
    }
}
