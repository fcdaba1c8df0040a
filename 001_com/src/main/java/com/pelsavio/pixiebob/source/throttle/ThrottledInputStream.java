/*
 * Wraps an InputStream and reports each successful read's byte count to a RateLimit while that
 * limit is enabled.
 */
package com.pelsavio.pixiebob.source.throttle;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.ProxyInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThrottledInputStream extends ProxyInputStream {

    private Logger logger = LogManager.getLogger(this.getClass());
    private RateLimit rateLimit;

    public ThrottledInputStream(InputStream in, RateLimit rateLimit) {
        super(in);
        this.rateLimit = rateLimit;
    }

    @Override
    public int read(byte[] b, int offset, int length) throws IOException{
        int read = super.read(b, offset, length);
        // End of stream (-1) and zero-byte reads are not reported, so only bytes actually
        // delivered are counted.
        if(read > 0 && rateLimit.isEnabled()){
            rateLimit.evaluate(read);
        }
        return read;
    }

    @Override
    public int read() throws IOException {
        int read = super.read();
        if (read != -1 && rateLimit.isEnabled()) {
            rateLimit.evaluate(1);
        }
        return read;
    }

    @Override
    public int read(byte[] b) throws IOException {
        // Routed through the three-argument read, so bytes read into a whole array are reported
        // there, exactly once.
        return read(b, 0, b.length);
    }
}
