/*
 * Adjusts the byte rate of a shared RateLimit according to how many messages wait in the queues of
 * MessageQueueService. At startup init turns the configured maximum queue size into an ascending
 * table of thresholds. Each evaluate call sums the three queue counts and maps the sum to a level
 * from 0 up to the table length. It then compares that level with the stored one to lower the
 * rate, raise it, or restore the default. disable and enable take the write lock and evaluate
 * takes the read lock. Each lock wait gives up after 30 seconds and changes nothing.
 */
package com.pelsavio.pixiebob.source.throttle;

import com.pelsavio.pixiebob.source.service.MessageQueueService;
import com.pelsavio.pixiebob.source.util.Footprint;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("throttleService")
public class ThrottleService {

    private static final int LOCK_TIMEOUT_SEC = 30;
    @Value("${qos.throttling.default.network}")
    private long defaultNetworkLimit;
    @Value("${qos.max.queue.size}")
    private int maxQueueSize;
    @Value("${qos.warning.ratio.percentage}")
    private double warningRatioPercentage;
    @Value("${qos.warning.division}")
    private int warningDivision;
    @Value("${qos.throttling.factor.network}")
    private double throttlingFactorNetwork;
    @Value("${qos.hardLimit.high.network.bytes}")
    private long networkLimitHighInBytes;
    @Value("${qos.hardLimit.low.network.bytes}")
    private long networkLimitLowBytes;

    /**
     * Level applied by the last throttleByLevel call, with 0 meaning unthrottled; slowDown and
     * speedUp scale the rate by the difference from this value.
     */
    private int currentLevel;
    /**
     * Ascending queue-size thresholds built by initLevels; reaching entry i, and every entry
     * before it, puts the service at level i + 1.
     */
    private long[] levels;

    @Value("${qos.throttling.enabled}")
    private boolean enabled;

    @Autowired
    private RateLimit rateLimit;

    @Autowired
    private MessageQueueService queueService;

    /**
     * Set only when evaluate gets the lock while enabled is true, so it stays null until the first
     * real pass.
     */
    private Date lastThrottlingTime;

    private ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /**
     * A switch separate from enabled: when false, evaluate returns before taking any lock or
     * reading the queues.
     */
    private boolean evaluationEnabled = true;

    private Logger logger = LogManager.getLogger(this.getClass());

    @Footprint
    public void disable() {
        ReentrantReadWriteLock.WriteLock writeLock = readWriteLock.writeLock();
        try {
            // If the write lock is not obtained within 30 seconds, the call returns with
            // throttling still on and the rate unchanged.
            if (writeLock.tryLock(LOCK_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                enabled = false;
                // Disabling also restores the default rate and its level 0, so no reduced limit
                // outlives throttling.
                resetThrottle();
                currentLevel = 0;
            }
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (writeLock.isHeldByCurrentThread())
                writeLock.unlock();
        }
    }

    @Footprint
    public void enable() {
        ReentrantReadWriteLock.WriteLock writeLock = readWriteLock.writeLock();
        try {
            // Enabling only sets the flag; the rate and level stay where disable left them until
            // the next evaluate pass.
            if (writeLock.tryLock(LOCK_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                enabled = true;
            }
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (writeLock.isHeldByCurrentThread())
                writeLock.unlock();
        }
    }

    @Footprint(debugOnly = true)
    public void evaluate() {
        if (!evaluationEnabled) {
            return;
        }
        ReentrantReadWriteLock.ReadLock readLock = readWriteLock.readLock();
        try {

            // enabled is read only after the lock attempt; a failed tryLock short-circuits the
            // pass, but the finally block still runs.
            if (readLock.tryLock(LOCK_TIMEOUT_SEC, TimeUnit.SECONDS) && enabled) {
                lastThrottlingTime = new Date();
                throttleByIndicator(getIndicator());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            // getReadHoldCount counts this thread's own read holds, so unlock runs only when
            // tryLock above succeeded.
            if (readWriteLock.getReadHoldCount() > 0)
                readLock.unlock();
        }
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    /**
     * The indicator is the plain sum of the three queue counts, compared against thresholds
     * derived from maxQueueSize.
     */
    public long getIndicator() {
        long logQueueCount = queueService.getLogQueueCount();
        long batchLogQueueCount = queueService.getBatchLogQueueCount();
        long vaReportQueueCount = queueService.getVaReportQueueCount();
        long totalQueueCount = logQueueCount + batchLogQueueCount + vaReportQueueCount;
        logger.debug("totalQueueCount = {} ({} + {} + {})", totalQueueCount, logQueueCount, batchLogQueueCount, vaReportQueueCount);
        return totalQueueCount;
    }

    public Date getLastThrottlingTime() {
        return lastThrottlingTime;
    }

    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    public long getCurrentNetwork() {
        return (long) rateLimit.getCurrentSpeed();
    }

    public long getNetworkLimit() {
        return (long) rateLimit.getSpeedPerSecond();
    }

    public double getThrottlingFactorNetwork() {
        return throttlingFactorNetwork;
    }

    public double getWarningRatioPercentage() {
        return warningRatioPercentage;
    }

    @PostConstruct
    public void init() {
        initLevels();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param speedPerSecond bytes/sec
     */
    public void throttleNetwork(long speedPerSecond) {
        rateLimit.setSpeedPerSecond(speedPerSecond);
    }

    /**
     * Counts how many leading thresholds the indicator reaches, stopping at the first one it falls
     * below; with levels 800, 850, 900, 950, 1000, an indicator of 870 gives 2, 500 gives 0 and
     * 1200 gives 5.
     */
    private int calculateLevel(long indicator) {
        int level = -1;

        for (int i = 0; i < levels.length; ++i) {
            if (indicator >= levels[i]) {
                level = i;
            } else {
                break;
            }
        }

        return (level == -1) ? 0 : (level + 1);
    }

    private long getDecrementalNetwork(int levelDiff, long baseNetworkLimit) {
        // The step compounds per level: factor 0.5, levelDiff 2 and a base of 1000 bytes/sec give
        // 250, and the result is then raised to networkLimitLowBytes if lower.
        long limit = (long) (baseNetworkLimit * Math.pow(throttlingFactorNetwork, levelDiff));

        if (limit < networkLimitLowBytes) {
            limit = networkLimitLowBytes;
        }

        return limit;
    }

    private long getIncrementalNetwork(int levelDiff, long baseNetworkLimit) {
        // The inverse of getDecrementalNetwork: the same factor 0.5 and levelDiff 2 turn 1000 into
        // 4000, capped at networkLimitHighInBytes.
        long limit = (long) (baseNetworkLimit / Math.pow(throttlingFactorNetwork, levelDiff));

        if (limit > networkLimitHighInBytes) {
            limit = networkLimitHighInBytes;
        }

        return limit;
    }

    private void initLevels() {
        // Example: maxQueueSize 1000, 75 percent and 4 divisions give warningLevel 750 and
        // divisionSize 250 / 3 = 83, so the thresholds are 750, 833, 916 and 1000.
        long warningLevel = (long) (maxQueueSize * warningRatioPercentage / 100);
        int divisionSize = (int) ((maxQueueSize - warningLevel) / (warningDivision - 1));
        levels = new long[warningDivision];

        for (int i = 0; i < warningDivision; ++i) {
            long level = warningLevel + i * divisionSize;

            // The last threshold is pinned to maxQueueSize because the truncated divisionSize
            // would otherwise leave it short, at 999 in the example above.
            if (i == warningDivision - 1) {
                level = maxQueueSize;
            }

            levels[i] = level;
        }
    }

    private void resetThrottle() {
        logger.info("begin resetThrottle");
        long currentLimit = getNetworkLimit();
        throttleNetwork(defaultNetworkLimit);
        if (logger.isInfoEnabled())
            logger.info("reset throttle. (networkLimit = {} -> {})", currentLimit, defaultNetworkLimit);
    }

    private void slowDown(int levelDiff) {
        logger.info("begin slowDown");
        long currentLimit = getNetworkLimit();
        // Steps start from the current limit, so successive moves compound instead of mapping each
        // level to a fixed rate.
        long deLimit = getDecrementalNetwork(levelDiff, currentLimit);
        throttleNetwork(deLimit);
        if (logger.isInfoEnabled())
            logger.info("slow down by decreasing network reading and delaying logs rotation. (networkLimit = {} -> {})", currentLimit, deLimit);
    }

    private void speedUp(int levelDiff) {
        logger.info("begin speedUp");
        long currentLimit = getNetworkLimit();
        long inLimit = getIncrementalNetwork(levelDiff, currentLimit);
        throttleNetwork(inLimit);
        if (logger.isInfoEnabled())
            logger.info("speed up by increasing network reading and accelerating logs rotation. (networkLimit = {} -> {})", currentLimit, inLimit);
    }

    public void throttleByIndicator(long indicator) {
        throttleByLevel(calculateLevel(indicator));
    }

    public void throttleByLevel(int level) {
        logger.debug("level/currentLevel = {}/{}", level, currentLevel);
        // A return to level 0 sets defaultNetworkLimit directly rather than scaling up, so the
        // rate lands on the default instead of a clamped or truncated product. An unchanged level,
        // including 0 to 0, leaves the rate alone.
        if (level == 0 && currentLevel != 0) {
            resetThrottle();
        } else if (level > currentLevel) {
            slowDown(level - currentLevel);
        } else if (level < currentLevel) {
            speedUp(currentLevel - level);
        }

        // Stored after the rate change, so the next call measures its difference from the level
        // just applied.
        currentLevel = level;
    }

    /**
     * Only the evaluation switch changes; enabled, the level and the current rate are left as they
     * are.
     */
    public void enableEvaluation(boolean enabled) {
        evaluationEnabled = enabled;
    }
}
