package com.pelsavio.pixiebob.source.queue;

import org.logstash.ackedqueue.io.CheckpointIO;
import org.logstash.ackedqueue.io.CheckpointIOFactory;
import org.logstash.ackedqueue.io.FileCheckpointIO;

/**
 * Builds file-based checkpoint IO that keeps its checkpoints under folderPath.
 */
public class FileCheckpointIOFactory implements CheckpointIOFactory {
    @Override
    public CheckpointIO build(String folderPath) {
        return new FileCheckpointIO(folderPath);
    }
}
