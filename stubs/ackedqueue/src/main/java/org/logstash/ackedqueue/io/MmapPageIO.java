// Small stand-in for Logstash's acked queue, written for this project (not Logstash's code).
package org.logstash.ackedqueue.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * A page stored in the append-only file {@code <dirPath>/page.<pageNum>} (plain FileChannel, not a
 * real memory map). Each record is: int data length, long sequence number, int CRC32 of the data,
 * then the data. Opening an existing file rebuilds the record index and cuts off a torn last record.
 */
public class MmapPageIO implements PageIO {
    public static final String FILE_PREFIX = "page.";
    static final int HEADER_SIZE = 4 + 8 + 4;

    private final int pageNum;
    private final int capacity;
    private final Path file;
    private FileChannel channel;
    private long[] offsets = new long[64];
    private int count;
    private long minSeqNum = -1;
    private long end;

    public MmapPageIO(int pageNum, int capacity, String dirPath) throws IOException {
        this.pageNum = pageNum;
        this.capacity = capacity;
        this.file = Paths.get(dirPath, FILE_PREFIX + pageNum);
    }

    @Override public int getPageNum() { return pageNum; }
    @Override public long getMinSeqNum() { return minSeqNum; }
    @Override public int getElementCount() { return count; }
    @Override public long getByteSize() { return end; }

    @Override
    public void open() throws IOException {
        Files.createDirectories(file.getParent());
        // The page file grows with each append and is cut back to its last whole record.
        // Logstash's page instead memory-maps a file created at its full capacity.
        channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.READ,
                StandardOpenOption.WRITE);
        long size = channel.size();
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE);
        long pos = 0;
        while (pos + HEADER_SIZE <= size) {
            header.clear();
            readFully(header, pos);
            header.flip();
            int len = header.getInt();
            long seq = header.getLong();
            if (len < 0 || pos + HEADER_SIZE + len > size || (count > 0 && seq != minSeqNum + count) || seq < 0) {
                break;
            }
            if (count == 0) {
                minSeqNum = seq;
            }
            addOffset(pos);
            pos += HEADER_SIZE + len;
        }
        end = pos;
        if (count > 0) {
            try {
                read(minSeqNum + count - 1); // a torn write can only hit the last record
            } catch (IOException e) {
                end = offsets[--count];
                if (count == 0) {
                    minSeqNum = -1;
                }
            }
        }
        if (end < size) {
            channel.truncate(end);
        }
    }

    @Override
    public boolean hasSpace(int dataLength) {
        // Here an empty page accepts an element of any size. Logstash's page checks the record
        // against its remaining capacity even when the page is empty.
        return count == 0 || end + HEADER_SIZE + dataLength <= capacity;
    }

    @Override
    public void write(long seqNum, byte[] data) throws IOException {
        if (count > 0 && seqNum != minSeqNum + count) {
            throw new IOException(file + ": sequence number " + seqNum + " out of order");
        }
        CRC32 crc = new CRC32();
        crc.update(data);
        ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE + data.length);
        buf.putInt(data.length).putLong(seqNum).putInt((int) crc.getValue()).put(data).flip();
        long pos = end;
        while (buf.hasRemaining()) {
            pos += channel.write(buf, pos);
        }
        if (count == 0) {
            minSeqNum = seqNum;
        }
        addOffset(end);
        end = pos;
    }

    @Override
    public byte[] read(long seqNum) throws IOException {
        long offset = offsets[index(seqNum)];
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE);
        readFully(header, offset);
        header.flip();
        int len = header.getInt();
        long seq = header.getLong();
        int expectedCrc = header.getInt();
        if (seq != seqNum || len != length(seqNum)) {
            throw new IOException(file + ": bad record header for element " + seqNum);
        }
        ByteBuffer data = ByteBuffer.allocate(len);
        readFully(data, offset + HEADER_SIZE);
        CRC32 crc = new CRC32();
        crc.update(data.array());
        if ((int) crc.getValue() != expectedCrc) {
            throw new IOException(file + ": checksum mismatch for element " + seqNum);
        }
        return data.array();
    }

    @Override
    public int length(long seqNum) throws IOException {
        int i = index(seqNum);
        long next = i + 1 < count ? offsets[i + 1] : end;
        return (int) (next - offsets[i] - HEADER_SIZE);
    }

    @Override
    public void force() throws IOException {
        if (channel != null && channel.isOpen()) {
            channel.force(false);
        }
    }

    @Override
    public void close() throws IOException {
        if (channel != null && channel.isOpen()) {
            channel.force(false);
            channel.close();
        }
    }

    @Override
    public void purge() throws IOException {
        if (channel != null) {
            channel.close();
        }
        Files.deleteIfExists(file);
        count = 0;
        end = 0;
        minSeqNum = -1;
    }

    private int index(long seqNum) throws IOException {
        long i = seqNum - minSeqNum;
        if (count == 0 || i < 0 || i >= count) {
            throw new IOException(file + " has no element " + seqNum);
        }
        return (int) i;
    }

    private void addOffset(long offset) {
        if (count == offsets.length) {
            offsets = Arrays.copyOf(offsets, count * 2);
        }
        offsets[count++] = offset;
    }

    private void readFully(ByteBuffer buf, long pos) throws IOException {
        while (buf.hasRemaining()) {
            int n = channel.read(buf, pos);
            if (n < 0) {
                throw new IOException(file + ": unexpected end of file");
            }
            pos += n;
        }
    }
}
