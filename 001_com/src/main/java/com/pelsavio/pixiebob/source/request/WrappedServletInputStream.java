/*
 * Presents a gzip-decoded view of a servlet request body as a servlet stream. Byte reads, skips,
 * available and mark calls go to the decoder, while readiness, completion and read-listener calls
 * go to the raw container stream. Closing the decoder also closes the container stream beneath it.
 */
package com.pelsavio.pixiebob.source.request;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import org.apache.commons.lang.builder.ToStringBuilder;

class WrappedServletInputStream extends ServletInputStream {

    private static final int BUFFER_SIZE = 4096;

    private final GZIPInputStream input;
    private final ServletInputStream servletInputStream;

    WrappedServletInputStream(ServletInputStream servletInputStream) throws IOException {
        this.servletInputStream = servletInputStream;
        // GZIPInputStream reads the gzip header here, so a body that is not gzip fails in the
        // constructor with an IOException rather than on the first read.
        input = new GZIPInputStream(this.servletInputStream, BUFFER_SIZE);
    }

    @Override
    public int available() throws IOException {
        return input.available();
    }

    @Override
    public void close() throws IOException {
        input.close();
    }

    /**
     * Reports on the compressed container stream, so compressed bytes may still sit in the
     * decoder's buffer after the raw stream is finished.
     */
    @Override
    public boolean isFinished() {
        return servletInputStream.isFinished();
    }

    @Override
    public boolean isReady() {
        return servletInputStream.isReady();
    }

    @Override
    public void mark(int readLimit) {
        input.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return input.markSupported();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return input.read(b, off, len);
    }

    @Override
    public int read() throws IOException {
        return input.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return input.read(b);
    }

    @Override
    public void reset() throws IOException {
        input.reset();
    }

    @Override
    public void setReadListener(ReadListener readListener) {
        servletInputStream.setReadListener(readListener);
    }

    @Override
    public long skip(long n) throws IOException {
        return input.skip(n);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("servletInputStream", servletInputStream).toString();
    }

}
