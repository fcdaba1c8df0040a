// Small stand-in for Logstash's acked queue, written for this project (not Logstash's code).
package org.logstash.ackedqueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.logstash.ackedqueue.io.CheckpointIO;
import org.logstash.ackedqueue.io.PageIO;

/**
 * A queue whose elements stay until acknowledged. Every element gets a sequence number (from 1);
 * elements are appended to pages (a new page when the head page is full). {@link #readBatch} hands
 * each element out once per open; {@link Batch#close()} acknowledges. The checkpoint records the
 * live page numbers and the acknowledged sequence-number ranges, so a reopened file queue delivers
 * every unacknowledged element again, in order. A page whose elements are all acknowledged is
 * deleted. Thread-safe: all state is guarded by one lock.
 */
public class Queue {
    private static final int CHECKPOINT_MAGIC = 0x41514331;
    /** Bytes counted per element besides its data (the file page's record header). */
    private static final int ELEMENT_OVERHEAD = 16;

    private final Settings settings;
    /** The element class's static deserialize(byte[]); subclasses look this field up by name. */
    private final Method deserializeMethod;

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition notEmpty = lock.newCondition();
    private final Condition notFull = lock.newCondition();

    /** Live pages by the sequence number of their first element. */
    private final TreeMap<Long, PageIO> pages = new TreeMap<>();
    /** Acknowledged sequence numbers as disjoint, non-adjacent ranges: start -> end (inclusive). */
    private final TreeMap<Long, Long> acked = new TreeMap<>();
    private CheckpointIO checkpointIO;
    private PageIO headPage;
    private long nextSeqNum;
    private int nextPageNum;
    private long readSeqNum;
    private long unackedCount;
    private long unackedBytes;
    private boolean opened;
    /** Counts opens, so a batch from an earlier open cannot acknowledge anything. */
    private int generation;

    public Queue(Settings settings) {
        this.settings = settings;
        try {
            this.deserializeMethod = settings.getElementClass().getMethod("deserialize", byte[].class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(settings.getElementClass().getName()
                    + " lacks public static deserialize(byte[])", e);
        }
    }

    public void open() throws IOException {
        lock.lock();
        try {
            if (opened) {
                return;
            }
            pages.clear();
            acked.clear();
            headPage = null;
            nextSeqNum = 1;
            nextPageNum = 1;
            unackedCount = 0;
            unackedBytes = 0;
            String dir = settings.getDirPath();
            if (dir != null) {
                Files.createDirectories(Paths.get(dir));
            }
            checkpointIO = settings.getCheckpointIOFactory().build(dir);
            for (int pageNum : readCheckpoint()) {
                PageIO page = settings.getPageIOFactory().build(pageNum, settings.getCapacity(), dir);
                page.open();
                nextPageNum = Math.max(nextPageNum, pageNum + 1);
                if (page.getElementCount() == 0) {
                    page.purge();
                    continue;
                }
                pages.put(page.getMinSeqNum(), page);
                nextSeqNum = Math.max(nextSeqNum, page.getMinSeqNum() + page.getElementCount());
            }
            long firstLive = pages.isEmpty() ? nextSeqNum : pages.firstKey();
            if (firstLive > 1) {
                addAcked(1, firstLive - 1); // everything before the first live page was acknowledged
            }
            if (!acked.isEmpty()) {
                nextSeqNum = Math.max(nextSeqNum, acked.lastEntry().getValue() + 1);
            }
            for (PageIO page : pages.values()) {
                for (long s = page.getMinSeqNum(); s < page.getMinSeqNum() + page.getElementCount(); s++) {
                    if (!isAcked(s)) {
                        unackedCount++;
                        unackedBytes += page.length(s) + ELEMENT_OVERHEAD;
                    }
                }
            }
            readSeqNum = firstLive;
            generation++;
            opened = true;
            writeCheckpoint();
            purgeAckedPages();
        } finally {
            lock.unlock();
        }
    }

    public void close() throws IOException {
        lock.lock();
        try {
            if (!opened) {
                return;
            }
            IOException failure = null;
            try {
                writeCheckpoint();
            } catch (IOException e) {
                failure = e;
            }
            for (PageIO page : pages.values()) {
                try {
                    page.close();
                } catch (IOException e) {
                    failure = failure == null ? e : failure;
                }
            }
            opened = false;
            notEmpty.signalAll();
            notFull.signalAll();
            if (failure != null) {
                throw failure;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Appends an element and returns its sequence number. Blocks while the unacknowledged bytes would
     * exceed queueMaxBytes (unless nothing is unacknowledged) until acks free space or the queue closes.
     */
    public long write(Queueable element) throws IOException {
        byte[] data = element.serialize();
        long size = data.length + ELEMENT_OVERHEAD;
        long maxBytes = settings.getQueueMaxBytes();
        lock.lock();
        try {
            ensureOpen();
            while (maxBytes > 0 && unackedBytes > 0 && unackedBytes + size > maxBytes) {
                try {
                    notFull.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("interrupted while waiting for queue space");
                }
                ensureOpen();
            }
            if (headPage == null || !headPage.hasSpace(data.length)) {
                newHeadPage();
            }
            long seqNum = nextSeqNum;
            headPage.write(seqNum, data);
            nextSeqNum++;
            unackedCount++;
            unackedBytes += size;
            notEmpty.signalAll();
            return seqNum;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns up to limit elements not yet handed out, waiting up to timeoutMillis for the first one.
     * Returns null if none arrived in time, if the queue was closed meanwhile, or if the thread was
     * interrupted (the interrupt flag is then set again).
     */
    public Batch readBatch(int limit, long timeoutMillis) throws IOException {
        lock.lock();
        try {
            ensureOpen();
            long remaining = TimeUnit.MILLISECONDS.toNanos(Math.max(0, timeoutMillis));
            skipAcked();
            while (readSeqNum >= nextSeqNum) {
                if (remaining <= 0 || !opened) {
                    return null;
                }
                try {
                    remaining = notEmpty.awaitNanos(remaining);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
                skipAcked();
            }
            List<Queueable> elements = new ArrayList<>();
            long[] seqNums = new long[(int) Math.max(1, Math.min(limit, nextSeqNum - readSeqNum))];
            long bytes = 0;
            long s = readSeqNum;
            for (; elements.size() < seqNums.length && s < nextSeqNum; s++) {
                if (isAcked(s)) {
                    continue;
                }
                byte[] data = pages.floorEntry(s).getValue().read(s);
                seqNums[elements.size()] = s;
                elements.add(deserialize(data));
                bytes += data.length + ELEMENT_OVERHEAD;
            }
            readSeqNum = s;
            return new Batch(this, generation, elements, Arrays.copyOf(seqNums, elements.size()), bytes);
        } finally {
            lock.unlock();
        }
    }

    /** Elements written and not yet acknowledged (including those handed out in open batches). */
    public long getUnackedCount() {
        lock.lock();
        try {
            return unackedCount;
        } finally {
            lock.unlock();
        }
    }

    /** Bytes held by the live pages (acknowledged elements count until their page is deleted). */
    public long getCurrentByteSize() {
        lock.lock();
        try {
            long total = 0;
            for (PageIO page : pages.values()) {
                total += page.getByteSize();
            }
            return total;
        } finally {
            lock.unlock();
        }
    }

    /** Called by {@link Batch#close()}. */
    void ack(int batchGeneration, long[] seqNums, long bytes) throws IOException {
        lock.lock();
        try {
            if (!opened || batchGeneration != generation) {
                throw new IOException("queue was closed since this batch was read; its elements stay unacknowledged and are "
                        + "delivered again after the queue is reopened");
            }
            long[] sorted = seqNums.clone();
            Arrays.sort(sorted);
            for (int i = 0; i < sorted.length;) {
                int j = i;
                while (j + 1 < sorted.length && sorted[j + 1] == sorted[j] + 1) {
                    j++;
                }
                addAcked(sorted[i], sorted[j]);
                i = j + 1;
            }
            unackedCount -= sorted.length;
            unackedBytes -= bytes;
            notFull.signalAll();
            if (headPage != null) {
                headPage.force();
            }
            writeCheckpoint();
            purgeAckedPages();
        } finally {
            lock.unlock();
        }
    }

    private void ensureOpen() throws IOException {
        if (!opened) {
            throw new IOException("queue is not open");
        }
    }

    private Queueable deserialize(byte[] data) throws IOException {
        try {
            return (Queueable) deserializeMethod.invoke(null, (Object) data);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IOException("cannot deserialize element", e);
        }
    }

    private void newHeadPage() throws IOException {
        PageIO previous = headPage;
        if (previous != null) {
            previous.force();
        }
        int pageNum = nextPageNum++;
        PageIO page = settings.getPageIOFactory().build(pageNum, settings.getCapacity(), settings.getDirPath());
        pages.put(nextSeqNum, page);
        try {
            writeCheckpoint(); // list the page before its file exists, so a crash cannot orphan it
            page.open();
        } catch (IOException e) {
            pages.remove(nextSeqNum);
            throw e;
        }
        headPage = page;
        purgeAckedPages();
    }

    /** Deletes every page but the head whose elements are all acknowledged (after the checkpoint). */
    private void purgeAckedPages() throws IOException {
        Iterator<PageIO> it = pages.values().iterator();
        while (it.hasNext()) {
            PageIO page = it.next();
            if (page == headPage) {
                continue;
            }
            long first = page.getMinSeqNum();
            long last = first + page.getElementCount() - 1;
            Map.Entry<Long, Long> range = acked.floorEntry(first);
            if (page.getElementCount() == 0 || (range != null && range.getValue() >= last)) {
                page.purge();
                it.remove();
            }
        }
    }

    private boolean isAcked(long seqNum) {
        Map.Entry<Long, Long> range = acked.floorEntry(seqNum);
        return range != null && range.getValue() >= seqNum;
    }

    private void skipAcked() {
        Map.Entry<Long, Long> range;
        while (readSeqNum < nextSeqNum && (range = acked.floorEntry(readSeqNum)) != null
                && range.getValue() >= readSeqNum) {
            readSeqNum = range.getValue() + 1;
        }
    }

    private void addAcked(long start, long end) {
        Map.Entry<Long, Long> below = acked.floorEntry(start);
        if (below != null && below.getValue() >= start - 1) {
            start = below.getKey();
            end = Math.max(end, below.getValue());
            acked.remove(below.getKey());
        }
        Map.Entry<Long, Long> above;
        while ((above = acked.ceilingEntry(start)) != null && above.getKey() <= end + 1) {
            end = Math.max(end, above.getValue());
            acked.remove(above.getKey());
        }
        acked.put(start, end);
    }

    /** Checkpoint: magic, next sequence number, next page number, live page numbers, acked ranges. */
    private void writeCheckpoint() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(CHECKPOINT_MAGIC);
        out.writeLong(nextSeqNum);
        out.writeInt(nextPageNum);
        out.writeInt(pages.size());
        for (PageIO page : pages.values()) {
            out.writeInt(page.getPageNum());
        }
        out.writeInt(acked.size());
        for (Map.Entry<Long, Long> range : acked.entrySet()) {
            out.writeLong(range.getKey());
            out.writeLong(range.getValue());
        }
        out.flush();
        checkpointIO.write(bytes.toByteArray());
    }

    /** Loads the checkpoint into nextSeqNum, nextPageNum and acked; returns the page numbers. */
    private List<Integer> readCheckpoint() throws IOException {
        List<Integer> pageNums = new ArrayList<>();
        byte[] data = checkpointIO.read();
        if (data == null) {
            return pageNums;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        if (in.readInt() != CHECKPOINT_MAGIC) {
            throw new IOException("unrecognised queue checkpoint in " + settings.getDirPath());
        }
        nextSeqNum = in.readLong();
        nextPageNum = in.readInt();
        for (int n = in.readInt(); n > 0; n--) {
            pageNums.add(in.readInt());
        }
        for (int n = in.readInt(); n > 0; n--) {
            long start = in.readLong();
            addAcked(start, in.readLong());
        }
        return pageNums;
    }
}
