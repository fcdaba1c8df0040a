// Small stand-in for Logstash's acked queue, written for this project (not Logstash's code).
package org.logstash.ackedqueue.io;

/** Keeps the checkpoint in memory; nothing survives the object. */
public class MemoryCheckpointIO implements CheckpointIO {
    private byte[] checkpoint;

    public MemoryCheckpointIO(String dirPath) {
        // dirPath is unused: an in-memory queue has no directory
    }

    @Override
    public synchronized byte[] read() {
        return checkpoint == null ? null : checkpoint.clone();
    }

    @Override
    public synchronized void write(byte[] checkpoint) {
        this.checkpoint = checkpoint.clone();
    }
}
