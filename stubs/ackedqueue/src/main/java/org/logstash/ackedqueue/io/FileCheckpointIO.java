// Small stand-in for Logstash's acked queue, written for this project (not Logstash's code).
package org.logstash.ackedqueue.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * Keeps the checkpoint in the file {@code <dirPath>/checkpoint}. A write goes to
 * {@code checkpoint.tmp}, is forced to disk and then atomically renamed over the old file.
 */
public class FileCheckpointIO implements CheckpointIO {
    public static final String FILE_NAME = "checkpoint";

    private final Path dir;

    public FileCheckpointIO(String dirPath) {
        this.dir = Paths.get(dirPath);
    }

    @Override
    public byte[] read() throws IOException {
        Path file = dir.resolve(FILE_NAME);
        return Files.exists(file) ? Files.readAllBytes(file) : null;
    }

    @Override
    public void write(byte[] checkpoint) throws IOException {
        Files.createDirectories(dir);
        Path tmp = dir.resolve(FILE_NAME + ".tmp");
        try (FileChannel ch = FileChannel.open(tmp, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            ByteBuffer buf = ByteBuffer.wrap(checkpoint);
            while (buf.hasRemaining()) {
                ch.write(buf);
            }
            ch.force(true);
        }
        Files.move(tmp, dir.resolve(FILE_NAME), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }
}
