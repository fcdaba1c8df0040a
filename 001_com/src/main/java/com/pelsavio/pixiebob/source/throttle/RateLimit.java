package com.pelsavio.pixiebob.source.throttle;

/**
 * Usage sample
 * <pre>
 * while (!isInterrupted()) { // loop
 * ...
 *      rateLimit.evaluate(len); // len: number of bytes of read/write data
 * }
 * </pre>
 *
 * rateLimit.evaluate() blocks the executional flow to calculate and perform necessary waiting given the desired speed
 * provided by <code> getSpeedPerSecond()</code> (bytes per second). The evaluation may be skipped to avoid overt
 * performance penalties if <code> isEnabled()</code> reports <code> false</code>.
 */
public interface RateLimit {
    /**
     * Evaluate (and perform necessary waiting) given the desired speed provided by <code> getSpeedPerSecond()</code>,
     * data transferred (bytes) in the last execution cycle and total elapsed time, unless the evaluation is skipped
     * (<code>isEnabled()</code> is false)
     *
     * @param lastTransferredBytes transferred bytes in the last execution cycle.
     */
    void evaluate(int lastTransferredBytes);

    /**
     * Last measured throughput in bytes per second, updated by evaluate().
     */
    double getCurrentSpeed();

    double getSpeedPerSecond();

    /**
     * Target throughput in bytes per second.
     */
    void setSpeedPerSecond(double speedPerSecond);

    /**
     * When false, evaluate() may skip throttling entirely.
     */
    boolean isEnabled();
}
