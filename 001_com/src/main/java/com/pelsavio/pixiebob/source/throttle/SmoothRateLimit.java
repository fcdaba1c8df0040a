package com.pelsavio.pixiebob.source.throttle;

import com.google.common.util.concurrent.RateLimiter;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Implements rate limiting strategy based on Guava Library
 */
@Component("smoothRateLimit")
@ConditionalOnProperty(name ="qos.throttling.impl.ext.smooth")
public class SmoothRateLimit implements RateLimit {
    @Value("${qos.throttling.default.network}")
    private double speedPerSecond;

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

    private RateLimiter rateLimiter;

    private Speedometer speedometer;

    /**
     * One permit is one byte, so the rate is in bytes per second. Guava's acquire() rejects a
     * permit count that is not positive, so a read of no bytes is not counted. When disabled,
     * nothing is tracked and currentSpeed keeps its last value.
     */
    @Override
    public void evaluate(int transferred) {
        if (enabled && transferred > 0) {
            rateLimiter.acquire(transferred);
            speedometer.append(transferred);
            currentSpeed = speedometer.getSpeed();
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
        // Zero is ignored because RateLimiter.setRate() requires a positive rate. A negative value
        // still reaches setRate() and is rejected there.
        if (speedPerSecond == 0) {
            return;
        }
        this.speedPerSecond = speedPerSecond;
        rateLimiter.setRate(speedPerSecond);
    }

    /**
     * RateLimiter.create() requires the configured speed to be positive, or startup fails.
     */
    @PostConstruct
    public void init() {
        rateLimiter = RateLimiter.create(speedPerSecond);
        speedometer = new Speedometer(windowSize, minSamplePeriodMs);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
