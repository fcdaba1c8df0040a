/*
 * Base for components that track whether an external resource is usable. Callers report failures
 * through addFailureCount, and after the subclass threshold is reached the resource is marked
 * unhealthy. A periodic checkHealth then probes it through the subclass checkAlive and resets the
 * state when the probe succeeds. The lock serializes the failure count against recovery.
 */
package com.pelsavio.pixiebob.source.service;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public abstract class ResourceStatusManager {

    protected Logger logger = LogManager.getLogger(this.getClass());
    private AtomicBoolean healthy = new AtomicBoolean(true);
    private Throwable currentError;
    private AtomicInteger failureCount = new AtomicInteger();
    private ReentrantLock reentrantLock = new ReentrantLock();

    /**
     * Counts failures only while healthy, and flips to unhealthy exactly when the count equals the
     * threshold. With a threshold of 3, the third failure marks the resource down. After that,
     * calls change nothing until recovery resets the count to 0.
     */
    public void addFailureCount(Exception ex) {
        reentrantLock.lock();
        try {
            if (isHealthy()) {
                int failureCount = this.failureCount.incrementAndGet();
                currentError = ex;
                if (failureCount == getFailureCountThreshold()) {
                    setHealthy(false);
                }
            }
        } finally {
            if(reentrantLock.isHeldByCurrentThread()){
              reentrantLock.unlock();
            }
        }
    }

    /**
     * Probes only when unhealthy. An exception from checkAlive is stored as the current error, and
     * the state stays unhealthy.
     */
    public void checkHealth() {
        logger.debug("isHealthy() = {}", isHealthy());
        if (!isHealthy()) {
            try {
                logger.debug("checkAlive");
                if (checkAlive()) {
                    logger.debug("recover to healthy");
                    recover();
                }
            } catch (Exception ex) {
                logger.debug(ex);
                currentError = ex;
            }
        }
    }

    public Throwable getCurrentError() {
        return currentError;
    }

    public abstract int getFailureCountThreshold();

    public boolean isHealthy() {
        return healthy.get();
    }

    private void setHealthy(boolean healthy) {
        this.healthy.set(healthy);
    }

    protected abstract boolean checkAlive();

    /**
     * Clears all failure state in one locked step, so a concurrent addFailureCount sees either the
     * old state or the reset one.
     */
    private void recover() {
        reentrantLock.lock();
        try {
            setHealthy(true);
            failureCount.set(0);
            currentError = null;
        } finally {
            if(reentrantLock.isHeldByCurrentThread()){
               reentrantLock.unlock();
            }
        }
    }
}
