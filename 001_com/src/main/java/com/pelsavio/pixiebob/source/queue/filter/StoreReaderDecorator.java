package com.pelsavio.pixiebob.source.queue.filter;

import java.io.IOException;
import java.io.Reader;

/**
 * Passes reads through to the wrapped reader and keeps a copy of every character read, so the
 * whole text is available afterwards without reading the source twice. Closing closes the wrapped
 * reader.
 */
public class StoreReaderDecorator extends Reader {

    private final Reader reader;

    private final StringBuilder content = new StringBuilder();

    public StoreReaderDecorator(Reader reader) {
        this.reader = reader;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int count = reader.read(cbuf, off, len);
        if (count > 0) {
            content.append(cbuf, off, count);
        }
        return count;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    /**
     * The text read so far, which is the whole source once a read has returned -1.
     */
    public String getContent() {
        return content.toString();
    }
}
