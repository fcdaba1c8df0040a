// Small stand-in for Logstash's acked queue, written for this project (not Logstash's code).
package org.logstash.ackedqueue.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Storage of one queue page: elements with consecutive sequence numbers, appended in order.
 * Callers serialise access (the queue holds its lock around every call).
 */
public interface PageIO extends Closeable {

    int getPageNum();

    /** Creates the page, or loads what an earlier run stored in it (dropping a torn last record). */
    void open() throws IOException;

    /** Sequence number of the first element, or -1 while the page is empty. */
    long getMinSeqNum();

    int getElementCount();

    /** True if an element of dataLength bytes fits (an empty page always takes one element). */
    boolean hasSpace(int dataLength);

    /** Appends an element; seqNum must follow the page's last one. */
    void write(long seqNum, byte[] data) throws IOException;

    byte[] read(long seqNum) throws IOException;

    /** Length of the stored element's data in bytes. */
    int length(long seqNum) throws IOException;

    /** Bytes of storage this page currently uses. */
    long getByteSize();

    /** Makes written elements durable. */
    void force() throws IOException;

    /** Closes the page and deletes its storage. */
    void purge() throws IOException;
}
