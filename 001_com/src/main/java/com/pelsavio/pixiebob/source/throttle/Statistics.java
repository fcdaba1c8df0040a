/*
 * Keeps a sliding window of at most sampleSize samples, each a byte count with the milliseconds it
 * covered, plus running totals of both so a rate can be read without summing the deque. append
 * gathers bytes until at least minSamplePeriodMs has passed since the last recorded sample, then
 * records them as one sample. correct rescales the window's elapsed time after a caller has slept.
 * Callers must serialize access, since tempTransferred and lastTriggerTime are plain fields.
 */
package com.pelsavio.pixiebob.source.throttle;

import com.google.common.util.concurrent.AtomicDouble;

import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Tracks samples for provided window size, reports on demand their update (i.e. statistics)
 */
public class Statistics {
    private Deque<Sample> samples;
    private AtomicLong totalTransferred = new AtomicLong();
    private AtomicDouble totalElapsedMs = new AtomicDouble();
    /**
     * Starts at construction, so the first sample's elapsed time covers the time since the object
     * was built.
     */
    private long lastTriggerTime = System.currentTimeMillis();
    private int sampleSize;

    private long tempTransferred;
    private double minSamplePeriodMs;

    public Statistics(int sampleSize) {
        this(sampleSize, 0);
    }

    public Statistics(int sampleSize, double minSamplePeriodMs) {
        this.sampleSize = sampleSize;
        this.minSamplePeriodMs = minSamplePeriodMs;
        samples = new LinkedBlockingDeque<>();
    }

    public void append(long transferred) {

        // Drops the oldest sample and its share of the totals so the deque never exceeds
        // sampleSize; this runs whether or not the current call goes on to add a sample.
        if (samples.size() == sampleSize) {
            pop();
        }

        long now = System.currentTimeMillis();
        long elapsed = now - lastTriggerTime;
        tempTransferred += transferred;

        // Bytes arriving within the period pile up in tempTransferred: with a 100 ms period, 500
        // bytes at 40 ms stay pending, and 700 more at 120 ms record one sample of 1200 bytes over
        // 120 ms.
        if (elapsed >= minSamplePeriodMs) {
            totalTransferred.addAndGet(tempTransferred);
            totalElapsedMs.addAndGet(elapsed);
            samples.add(new Sample(tempTransferred, elapsed));
            lastTriggerTime = now;
            tempTransferred = 0;
        }
    }

    public void correct(long correctionMs) {
        long previousTransferred = getTotalTransferred();
        double correctedElapsedMs = getTotalElapsedMs() + correctionMs;
        // Milliseconds per byte after correction. Because totalTransferred equals the sum of the
        // samples' bytes, giving each sample factor × bytes keeps the samples' elapsed times
        // summing to the new total. Example: 1000 bytes over 400 ms corrected by 600 gives factor
        // 1.0, and a 300-byte sample now covers 300 ms.
        double correctionFactor = correctedElapsedMs / previousTransferred;

        this.totalElapsedMs.set(correctedElapsedMs);

        for (Sample s : samples) {
            s.elapsedMs = correctionFactor * s.transffered;
        }
        // Restarting the timer keeps the slept time, already added to the total here, from being
        // counted again in the next sample.
        lastTriggerTime = System.currentTimeMillis();
    }

    public double getMinSamplePeriodMs() {
        return minSamplePeriodMs;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public double getTotalElapsedMs() {
        return totalElapsedMs.doubleValue();
    }

    public long getTotalTransferred() {
        return totalTransferred.longValue();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("totalTransferred", totalTransferred)
                .append("totalElapsedMs", totalElapsedMs)
                .append("lastTriggerTime", lastTriggerTime)
                .append("sampleSize", sampleSize)
                .append("tempTransferred", tempTransferred)
                .append("minSamplePeriodMs", minSamplePeriodMs)
                .toString();
    }

    private void pop() {
        Sample sample = samples.pop();
        totalTransferred.addAndGet(-sample.transffered);
        totalElapsedMs.addAndGet(-sample.elapsedMs);
    }

    private static class Sample {
        private long transffered;
        private double elapsedMs;

        Sample(long transffered, double elapsedMs) {
            this.transffered = transffered;
            this.elapsedMs = elapsedMs;
        }
    }
}
