/*
 * Wraps one Statistics window for concurrent use: append and getSpeed take the same mutex, so the
 * non-atomic counters inside Statistics are never read mid-update. getSpeed derives bytes per
 * second from the window's totals on demand.
 */
package com.pelsavio.pixiebob.source.throttle;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Implements speed calculator supporting window slide technique to fade historical data (i.e. moving average)
 */
public class Speedometer {
    private final Object mutex = new Object();

    private Statistics statistics;
    private double speed;
    private int windowSize;

    private double minSamplePeriodMs;

    public Speedometer(int windowSize) {
       this(windowSize, 0);
    }

    public Speedometer(int windowSize, double minSamplePeriodMs) {
        this.windowSize = windowSize;
        this.minSamplePeriodMs = minSamplePeriodMs;
        statistics = new Statistics(windowSize, minSamplePeriodMs);
    }

    public void append(long transferred) {
        synchronized (mutex) {
            statistics.append(transferred);
        }
    }

    public double getSpeed() {
        synchronized (mutex) {
            calculateSpeed();
            return speed;
        }
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("speed", speed)
                .append("windowSize", windowSize)
                .append("minSamplePeriodMs", minSamplePeriodMs)
                .toString();
    }

    private void calculateSpeed() {
        if (statistics.getTotalElapsedMs() > 0) {
            // Bytes per second from the window totals: 1200 bytes over 120 ms gives 1200 / 0.12 =
            // 10000. With no elapsed time yet, the previous speed (initially 0) is kept.
            speed = statistics.getTotalTransferred() / (statistics.getTotalElapsedMs()/1000);
        }
    }
}
