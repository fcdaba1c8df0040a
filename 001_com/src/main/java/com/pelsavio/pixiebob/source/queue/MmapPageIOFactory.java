/*
 * Builds a memory-mapped MmapPageIO page from its number, size and directory path; createQueue
 * uses it for the file-backed queue.
 */
package com.pelsavio.pixiebob.source.queue;

import java.io.IOException;

import org.logstash.ackedqueue.io.MmapPageIO;
import org.logstash.ackedqueue.io.PageIO;
import org.logstash.ackedqueue.io.PageIOFactory;

public class MmapPageIOFactory implements PageIOFactory {
    @Override
    public PageIO build(int pageNum, int pageSize, String path) throws IOException {
        return new MmapPageIO(pageNum, pageSize, path);
    }
}
