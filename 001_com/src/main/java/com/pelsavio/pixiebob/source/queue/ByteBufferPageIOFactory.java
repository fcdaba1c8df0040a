/*
 * Lets the acked queue build its pages as ByteBufferPageIO, each page created from its number,
 * capacity and directory path.
 */
package com.pelsavio.pixiebob.source.queue;

import java.io.IOException;

import org.logstash.ackedqueue.io.ByteBufferPageIO;
import org.logstash.ackedqueue.io.PageIO;
import org.logstash.ackedqueue.io.PageIOFactory;

public class ByteBufferPageIOFactory implements PageIOFactory {
    @Override
    public PageIO build(int pageNum, int pageCapacity, String dirPath) throws IOException {
        return new ByteBufferPageIO(pageNum, pageCapacity, dirPath);
    }
}
