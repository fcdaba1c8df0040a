// Small stand-in for Logstash's acked queue, written for this project (not Logstash's code).
package org.logstash.ackedqueue;

import org.logstash.ackedqueue.io.CheckpointIOFactory;
import org.logstash.ackedqueue.io.PageIOFactory;

/** Immutable {@link Settings} and its builders. */
public final class SettingsImpl implements Settings {

    /** Page capacity used when none (or a non-positive one) is given. */
    public static final int DEFAULT_CAPACITY = 64 * 1024 * 1024;

    private final String dirPath;
    private final Class<? extends Queueable> elementClass;
    private final PageIOFactory pageIOFactory;
    private final CheckpointIOFactory checkpointIOFactory;
    private final int capacity;
    private final long queueMaxBytes;

    private SettingsImpl(BuilderImpl b) {
        this.dirPath = b.dirPath;
        this.elementClass = b.elementClass;
        this.pageIOFactory = b.pageIOFactory;
        this.checkpointIOFactory = b.checkpointIOFactory;
        this.capacity = b.capacity > 0 ? b.capacity : DEFAULT_CAPACITY;
        this.queueMaxBytes = b.queueMaxBytes;
    }

    /** Settings for a queue persisted under dirPath. */
    public static Settings.Builder fileSettingsBuilder(String dirPath) {
        return new BuilderImpl(dirPath);
    }

    /** Settings for a queue that lives in memory only. */
    public static Settings.Builder memorySettingsBuilder() {
        return new BuilderImpl(null);
    }

    @Override public String getDirPath() { return dirPath; }
    @Override public Class<? extends Queueable> getElementClass() { return elementClass; }
    @Override public PageIOFactory getPageIOFactory() { return pageIOFactory; }
    @Override public CheckpointIOFactory getCheckpointIOFactory() { return checkpointIOFactory; }
    @Override public int getCapacity() { return capacity; }
    @Override public long getQueueMaxBytes() { return queueMaxBytes; }

    private static final class BuilderImpl implements Settings.Builder {
        private final String dirPath;
        private Class<? extends Queueable> elementClass;
        private PageIOFactory pageIOFactory;
        private CheckpointIOFactory checkpointIOFactory;
        private int capacity;
        private long queueMaxBytes;

        BuilderImpl(String dirPath) {
            this.dirPath = dirPath;
        }

        @Override public Settings.Builder checkpointIOFactory(CheckpointIOFactory f) { checkpointIOFactory = f; return this; }
        @Override public Settings.Builder elementClass(Class<? extends Queueable> c) { elementClass = c; return this; }
        @Override public Settings.Builder elementIOFactory(PageIOFactory f) { pageIOFactory = f; return this; }
        @Override public Settings.Builder capacity(int c) { capacity = c; return this; }
        @Override public Settings.Builder queueMaxBytes(long m) { queueMaxBytes = m; return this; }

        @Override
        public Settings build() {
            if (elementClass == null || pageIOFactory == null || checkpointIOFactory == null) {
                throw new IllegalStateException("elementClass, elementIOFactory and checkpointIOFactory are required");
            }
            return new SettingsImpl(this);
        }
    }
}
