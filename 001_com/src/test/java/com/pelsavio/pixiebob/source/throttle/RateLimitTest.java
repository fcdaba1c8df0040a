/*
 * Calls StdRateLimit and SmoothRateLimit directly, outside Spring, and checks how long a call
 * blocks, that an interrupt flag survives the call, and that a zero-byte read leaves the measured
 * speed at 0.
 */
package com.pelsavio.pixiebob.source.throttle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The rate limits on their own, as a read loop calls them.
 */
public class RateLimitTest {

    @Test
    public void aLimitBuiltOutsideSpringSleepsUntilTheBytesMatchTheRate() {
        StdRateLimit limit = new StdRateLimit(1000, 10);
        long start = System.currentTimeMillis();
        // 1000 bytes at 1000 bytes/s take a second
        limit.evaluate(1000);
        // The bound is 500 ms, not the full second, which leaves slack for timer granularity.
        assertTrue(System.currentTimeMillis() - start >= 500);
    }

    @Test
    public void anInterruptDuringTheSleepStaysSetForTheCallersLoop() {
        StdRateLimit limit = new StdRateLimit(1000, 10);
        // The flag is set before the call, so any sleep inside evaluate is interrupted at once.
        Thread.currentThread().interrupt();
        limit.evaluate(1000);
        // Thread.interrupted also clears the flag, so later tests on this thread do not start
        // interrupted.
        assertTrue(Thread.interrupted());
    }

    @Test
    public void theSmoothLimitTakesAReadOfNoBytes() {
        SmoothRateLimit limit = new SmoothRateLimit();
        // qos.throttling.default.network and qos.throttling.timeWindow.size
        ReflectionTestUtils.setField(limit, "speedPerSecond", 1000.0);
        ReflectionTestUtils.setField(limit, "windowSize", 10);
        limit.init();
        limit.setEnabled(true);
        // A read of zero bytes must leave the current speed at exactly 0.0.
        limit.evaluate(0);
        assertEquals(0.0, limit.getCurrentSpeed(), 0.0);
    }
}
