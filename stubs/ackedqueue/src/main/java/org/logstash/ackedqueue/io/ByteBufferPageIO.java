// Small stand-in for Logstash's acked queue, written for this project (not Logstash's code).
package org.logstash.ackedqueue.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A page held in memory only (for in-memory queues); nothing survives the object. */
public class ByteBufferPageIO implements PageIO {
    /** Bytes counted per element besides its data, as for a file page. */
    static final int OVERHEAD = MmapPageIO.HEADER_SIZE;

    private final int pageNum;
    private final int capacity;
    private final List<byte[]> elements = new ArrayList<>();
    private long minSeqNum = -1;
    private long byteSize;

    public ByteBufferPageIO(int pageNum, int capacity, String dirPath) {
        this.pageNum = pageNum;
        this.capacity = capacity;
    }

    @Override public int getPageNum() { return pageNum; }
    @Override public void open() { }
    @Override public long getMinSeqNum() { return minSeqNum; }
    @Override public int getElementCount() { return elements.size(); }
    @Override public long getByteSize() { return byteSize; }
    @Override public void force() { }
    @Override public void close() { }

    @Override
    public boolean hasSpace(int dataLength) {
        // Here an empty page accepts an element of any size. Logstash's page checks the record
        // against its remaining capacity even when the page is empty.
        return elements.isEmpty() || byteSize + OVERHEAD + dataLength <= capacity;
    }

    @Override
    public void write(long seqNum, byte[] data) throws IOException {
        if (elements.isEmpty()) {
            minSeqNum = seqNum;
        } else if (seqNum != minSeqNum + elements.size()) {
            throw new IOException("page " + pageNum + ": sequence number " + seqNum + " out of order");
        }
        elements.add(data.clone());
        byteSize += OVERHEAD + data.length;
    }

    @Override
    public byte[] read(long seqNum) throws IOException {
        return element(seqNum).clone();
    }

    @Override
    public int length(long seqNum) throws IOException {
        return element(seqNum).length;
    }

    @Override
    public void purge() {
        elements.clear();
        byteSize = 0;
        minSeqNum = -1;
    }

    private byte[] element(long seqNum) throws IOException {
        long i = seqNum - minSeqNum;
        if (minSeqNum < 0 || i < 0 || i >= elements.size()) {
            throw new IOException("page " + pageNum + " has no element " + seqNum);
        }
        return elements.get((int) i);
    }
}
