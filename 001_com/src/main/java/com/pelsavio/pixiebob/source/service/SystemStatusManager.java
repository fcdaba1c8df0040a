/*
 * Answers health questions for the rest of the service: whether the log and database disks still
 * have enough usable space, whether the message queues have reached their configured maximums or
 * stopped answering, whether device info is still fresh after reload failures, and whether the
 * bean is shutting down. Disk and queue readings are cached and refreshed lazily. Each is* check
 * consults the TTL map and, once the expiry has passed, re-reads all disks or all queues before
 * comparing. Minimum disk sizes are computed once after construction from the system settings,
 * which is why the bean depends on systemSettingManager.
 */
package com.pelsavio.pixiebob.source.service;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component("systemStatusManager")
@DependsOn("systemSettingManager")
public class SystemStatusManager {
    /**
     * Fallback minimum used by computeMinRequiredDiskSizeInByte when the setting cannot be read or
     * parsed; 10737418240 is 10 × 1024³ bytes.
     */
    private static final long DEFAULT_MIN_REQUIRED_LOG_DISK_SIZE_IN_BYTE = 10737418240L; //10G
    //200M
    private static final long DEFAULT_MIN_REQUIRED_DB_DISK_SIZE_IN_BYTE = 209715200L;
    private static boolean shutdown = false;
    private Logger logger = LogManager.getLogger(SystemStatusManager.class);
    /**
     * Maps a refresh key to the epoch millisecond after which its cached readings are stale; a
     * missing key counts as already expired, so the first check always reads fresh values.
     */
    private Map<String, Long> TTL = new ConcurrentHashMap<>();
    /**
     * Stays -1 until the first successful read; if getUsableSpace throws, the previous value (or
     * -1) is kept, and -1 is below any non-negative minimum, so the disk is then reported full.
     */
    private long currentLogDiskSize = -1;
    private long currentDbDiskSize = -1;
    private boolean isQueueAlive;
    /**
     * Queue sizes start at -1 and become Integer.MAX_VALUE when a count fails, which is at least
     * any int maximum and so reads as full.
     */
    private long logQueueSize = -1;
    private long batchLogQueueSize = -1;
    private long reportQueueSize = -1;
    private long iocQueueSize = -1;
    private long vasoQueueSize = -1;
    private AtomicInteger reloadDeviceInfoFailedCount = new AtomicInteger();

    @Autowired
    private MessageQueueService messageQueueService;

    @Autowired
    private SystemSettingManager systemSettingManager;
    private long minRequiredLogDiskSizeInByte;
    private long minRequiredDbDiskSizeInByte;

    @Value("${ackedqueue.maxSize.log}")
    private int maxLogQueueSize;
    @Value("${ackedqueue.maxSize.logBatch}")
    private int maxLogBatchQueueSize;
    @Value("${ackedqueue.maxSize.report}")
    private int maxReportQueueSize;
    @Value("${ackedqueue.maxSize.iocBatch}")
    private int maxIocBatchQueueSize;
    @Value("${ackedqueue.maxSize.vaso}")
    private int maxVasoQueueSize;

    @Value("${ttl.log.disk}")
    private String diskTtlInSecond;
    @Value("${ttl.log.queue}")
    private String queueTtlInSecond;

    @Value("${device.reload.failure.threshold}")
    private int reloadDeviceInfoFailureThreshold;
    @Value("${storage.log.path}")
    private String logFolder;
    @Value("${storage.db.path}")
    private String dbFolder;

    /**
     * False until resetReloadDeviceInfoFailure runs; while false, failures are not counted.
     */
    private boolean deviceInfoFresh;

    public static boolean isShutdown() {
        return shutdown;
    }

    public int getReloadDeviceInfoFailure() {
        return reloadDeviceInfoFailedCount.intValue();
    }

    /**
     * Counts a failure only while the info is fresh; the count reaching exactly the threshold
     * marks it stale, after which increments stop and the count stays at the threshold. With
     * threshold 3, the first two failures keep it fresh and the third makes it stale; a threshold
     * below 1 is never reached.
     */
    public void incrementReloadDeviceInfoFailure() {
        if (deviceInfoFresh) {
            int count = reloadDeviceInfoFailedCount.incrementAndGet();
            deviceInfoFresh = !(count == reloadDeviceInfoFailureThreshold);
        }
    }

    public boolean isDeviceInfoFresh() {
        return deviceInfoFresh;
    }

    public boolean isLogDiskFull() {
        // Both disk checks share one key, so either call refreshes the log and db readings
        // together.
        if (isExpired("updateDiskUsage")) {
            updateDiskUsage();
        }
        logger.debug("Current disk size: {}, Required disk size: {}",
                currentLogDiskSize, minRequiredLogDiskSizeInByte);
        // Full means usable space at or below the minimum, so a disk holding exactly the minimum
        // already counts as full.
        return currentLogDiskSize <= minRequiredLogDiskSizeInByte;
    }

    public boolean isDbDiskFull() {
        if (isExpired("updateDiskUsage")) {
            updateDiskUsage();
        }
        logger.debug("Current disk size: {}, Required disk size: {}",
                currentDbDiskSize, minRequiredDbDiskSizeInByte);
        return currentDbDiskSize <= minRequiredDbDiskSizeInByte;
    }

    public boolean isLogQueueFull() {
        if (isExpired("updateMessageQueueStatus")) {
            updateMessageQueueStatus();
        }
        // The log, batch log and ioc queues together gate log intake; any one at its maximum makes
        // this true.
        return (logQueueSize >= maxLogQueueSize) ||
                (batchLogQueueSize >= maxLogBatchQueueSize) ||
                (iocQueueSize >= maxIocBatchQueueSize);
    }

    public boolean isVasoQueueFull() {
        if (isExpired("updateMessageQueueStatus")) {
            updateMessageQueueStatus();
        }

        return vasoQueueSize >= maxVasoQueueSize;
    }

    /**
     * Liveness comes from the last refresh: it is false if any of the five counts threw.
     */
    public boolean isQueueAlive() {
        if (isExpired("updateMessageQueueStatus")) {
            updateMessageQueueStatus();
        }
        return isQueueAlive;
    }

    public boolean isReportQueueFull() {
        if (isExpired("updateMessageQueueStatus")) {
            updateMessageQueueStatus();
        }
        return reportQueueSize >= maxReportQueueSize;
    }

    @PostConstruct
    public void postInit() {
        computeMinRequiredDiskSizeInByte();
    }

    public void resetReloadDeviceInfoFailure() {
        reloadDeviceInfoFailedCount.set(0);
        deviceInfoFresh = true;
    }

    @PreDestroy
    public void shutdown() {
        shutdown = true;
    }

    public void updateDiskUsage() {
        try {
            currentLogDiskSize = new File(logFolder).getUsableSpace();
            logger.debug("currentDiskSize = {}", currentLogDiskSize);
            currentDbDiskSize = new File(dbFolder).getUsableSpace();
            logger.debug("currentDbDiskSize = {}", currentDbDiskSize);
        } catch (Exception e) {
            logger.error("Get disk usage failed.", e);
        }
        // The TTL is renewed even when reading failed, so a failing path is tried again only after
        // the disk TTL passes; the TTL setting is parsed on every call.
        updateTTL("updateDiskUsage", Long.parseLong(diskTtlInSecond));
    }

    public void updateMessageQueueStatus() {
        // Assumed alive, then cleared by any failing count; each count has its own try so one
        // failing queue does not keep the others from being read.
        isQueueAlive = true;
        try {
            this.logQueueSize = messageQueueService.getLogQueueCount();
        } catch (Exception e) {
            logger.error("Update log queue failed.", e);
            isQueueAlive = false;
            // Integer.MAX_VALUE makes the matching is*Full check report full while the queue
            // cannot be counted.
            this.logQueueSize = Integer.MAX_VALUE;
        }

        try {
            this.batchLogQueueSize = messageQueueService.getBatchLogQueueCount();
        } catch (Exception e) {
            logger.error("Update batch log queue failed.", e);
            isQueueAlive = false;
            this.batchLogQueueSize = Integer.MAX_VALUE;
        }

        try {
            this.reportQueueSize = messageQueueService.getVaReportQueueCount();
        } catch (Exception e) {
            logger.error("Update report queue failed.", e);
            isQueueAlive = false;
            this.reportQueueSize = Integer.MAX_VALUE;
        }

        try {
            this.iocQueueSize = messageQueueService.getIocQueueCount();
        } catch (Exception e) {
            logger.error("Update ioc queue failed.", e);
            isQueueAlive = false;
            this.iocQueueSize = Integer.MAX_VALUE;
        }

        try {
            this.vasoQueueSize = messageQueueService.getVasoQueueCount();
        } catch (Exception e) {
            logger.error("Update vaso queue failed.", e);
            isQueueAlive = false;
            this.vasoQueueSize = Integer.MAX_VALUE;
        }
        updateTTL("updateMessageQueueStatus", Long.parseLong(queueTtlInSecond));
    }

    private void computeMinRequiredDiskSizeInByte() {
        String size = null;
        try {
            // min size in MB, convert into byte
            size = systemSettingManager.getLogMinStorageSizeInMB();
            // The setting is in MB, so "500" gives 500 × 1024 × 1024 = 524288000 bytes; null,
            // non-numeric input or any exception from the setting manager falls back to the
            // default in the catch.
            minRequiredLogDiskSizeInByte = Long.parseLong(size) * 1024 * 1024;
            logger.info("Min require log disk size: {}", minRequiredLogDiskSizeInByte);
        } catch (Exception e) {
            logger.error("Get min required log disk size failed. Size: {}. Use default setting: {}",
                    size,
                    DEFAULT_MIN_REQUIRED_LOG_DISK_SIZE_IN_BYTE,
                    e);
            minRequiredLogDiskSizeInByte = DEFAULT_MIN_REQUIRED_LOG_DISK_SIZE_IN_BYTE;
        }

        try {
            size = systemSettingManager.getDbMinStorageSizeInMB();
            minRequiredDbDiskSizeInByte = Long.parseLong(size) * 1024 * 1024;
            logger.info("Min require db disk size: {}", minRequiredDbDiskSizeInByte);
        } catch (Exception e) {
            logger.error("Get min required db disk size failed. Size: {}. Use default setting: {}",
                    size,
                    DEFAULT_MIN_REQUIRED_DB_DISK_SIZE_IN_BYTE,
                    e);
            minRequiredDbDiskSizeInByte = DEFAULT_MIN_REQUIRED_DB_DISK_SIZE_IN_BYTE;
        }
    }

    private boolean isExpired(String key) {
        Long expiry = TTL.get(key);
        expiry = expiry == null ? 0L : expiry;
        // Expired only strictly after the stored instant; stored expiries are replaced, never
        // removed.
        return System.currentTimeMillis() > expiry;
    }

    private void updateTTL(String key, long ttlSeconds) {
        // Seconds become milliseconds, so a TTL of 60 makes the key expire 60000 ms from now.
        TTL.put(key, System.currentTimeMillis() + ttlSeconds * 1000);
    }
}
