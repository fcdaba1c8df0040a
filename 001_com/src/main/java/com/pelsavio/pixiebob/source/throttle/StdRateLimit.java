/*
 * Paces a byte stream to speedPerSecond by sleeping inside evaluate. Each call appends the
 * transferred bytes to a Statistics window, computes how long those bytes should have taken at the
 * target rate, sleeps off any lead and then credits the window with that wait. The Spring bean is
 * built by the no-arg constructor, filled from properties and given its window in init; the other
 * constructors build the window themselves. evaluate and setSpeedPerSecond share one mutex, so a
 * sleeping caller also holds back every other caller on the same instance.
 */
package com.pelsavio.pixiebob.source.throttle;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Registered only when the property qos.throttling.impl.std is present and not "false".
 */
@Component("stdRateLimit")
@ConditionalOnProperty(name ="qos.throttling.impl.std")
public class StdRateLimit implements RateLimit {
    private final Object mutex = new Object();

    @Value("${qos.throttling.default.network}")
    private double speedPerSecond;

    private Statistics statistics;

    @Value ("${qos.throttling.enabled}")
    private boolean enabled;

    @Value ("${qos.throttling.timeWindow.size}")
    private int windowSize;

    @Value ("${qos.throttling.minSamplePeriodMs}")
    private double minSamplePeriodMs;

    @Value ("${qos.throttling.maxTimeWaitMs}")
    private long maxTimeWaitMs;

    private Logger logger = LogManager.getLogger(getClass());

    private double currentSpeed;

    public StdRateLimit() {
    }

    /**
     * Enabled, with no minimum sample period, so every evaluate call records its own sample.
     */
    public StdRateLimit(double speedPerSecond, int windowSize) {
        this(speedPerSecond, windowSize, true);
    }

    public StdRateLimit(double speedPerSecond, int windowSize, boolean enabled) {
        this(speedPerSecond, windowSize, enabled, 0);
    }

    /**
     * For use outside Spring. The statistics are created here because init() may not run, and the
     * sleep is not capped.
     */
    public StdRateLimit(double speedPerSecond, int windowSize, boolean enabled, double minSamplePeriodMs) {
        this.speedPerSecond = speedPerSecond;
        this.enabled = enabled;
        this.windowSize = windowSize;
        this.maxTimeWaitMs = -1;
        statistics = new Statistics(this.windowSize, minSamplePeriodMs);
    }

    @Override
    public void evaluate(int lastTransferred) {
        synchronized (mutex) {
            // Bytes are recorded even when disabled, so getCurrentSpeed still reports the measured
            // rate; a call with zero bytes can still close a pending sample.
            statistics.append(lastTransferred);

            if (enabled) {
                // Time the window's bytes need at the target rate minus the time actually spent:
                // 3000 bytes at 1000 B/s need 3000 ms, so after 2000 ms the wait is 1000 ms.
                long waitMs = (long) ((statistics.getTotalTransferred() / speedPerSecond) * 1000 - statistics.getTotalElapsedMs());
                if (waitMs > 0) {
                    // sleep is capped by maxTimeWaitMs, the correction uses the full wait
                    long sleepMs = (maxTimeWaitMs != -1 && waitMs >= maxTimeWaitMs) ? maxTimeWaitMs : waitMs;
                    // An interrupt ends the sleep early, and its status is set again so the
                    // caller's loop can see it.
                    try {
                        Thread.sleep(sleepMs);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    // Adding the wait to elapsed time makes the window read 3000 bytes over 3000
                    // ms in the example, so the next call starts from the target pace.
                    statistics.correct(waitMs);
                }
            }
            if (statistics.getTotalElapsedMs() > 0) {
                // Measured bytes per second over the window, or 0 until any elapsed time is
                // recorded.
                currentSpeed = statistics.getTotalTransferred() / (statistics.getTotalElapsedMs()/1000);
            } else {
                currentSpeed = 0;
            }
        }
    }

    @Override
    public double getCurrentSpeed() {
        return currentSpeed;
    }

    @Override
    public double getSpeedPerSecond() {
        return speedPerSecond;
    }

    @Override
    public void setSpeedPerSecond(double speedPerSecond) {
        if (speedPerSecond == 0) { // ignore zero
            return;
        }
        synchronized (mutex) {
            this.speedPerSecond = speedPerSecond;
            // The new window keeps its size and minimum period but drops the history, so bytes
            // measured against the old rate do not cause a wait at the new one.
            statistics = new Statistics(statistics.getSampleSize(), statistics.getMinSamplePeriodMs());
        }
    }

    @PostConstruct
    public void init() {
        statistics = new Statistics(windowSize, minSamplePeriodMs);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("mutex", mutex)
                .append("speedPerSecond", speedPerSecond)
                .append("enabled", enabled)
                .append("windowSize", windowSize)
                .toString();
    }
}
