// Small stand-in for Logstash's acked queue, written for this project (not Logstash's code).
package org.logstash.ackedqueue;

import org.logstash.ackedqueue.io.CheckpointIOFactory;
import org.logstash.ackedqueue.io.PageIOFactory;

/** Queue configuration; build one with {@link SettingsImpl}. */
public interface Settings {

    /** Queue directory, or null for an in-memory queue. */
    String getDirPath();

    Class<? extends Queueable> getElementClass();

    PageIOFactory getPageIOFactory();

    CheckpointIOFactory getCheckpointIOFactory();

    /** Page capacity in bytes. */
    int getCapacity();

    /** Maximum unacknowledged bytes before write blocks; 0 or less means unbounded. */
    long getQueueMaxBytes();

    interface Builder {
        Builder checkpointIOFactory(CheckpointIOFactory factory);

        Builder elementClass(Class<? extends Queueable> elementClass);

        Builder elementIOFactory(PageIOFactory factory);

        Builder capacity(int capacity);

        Builder queueMaxBytes(long size);

        Settings build();
    }
}
