/*
 * Per-server forwarding queue: a disk-backed LogstashPersistentQueue under the forward root
 * directory, paired with a SubForwardConsumer that the queue feeds. Callers set the sizing,
 * directory and timeout values first and then call open, which builds the queue and consumer from
 * those values; before that, put, consume, drop and the lifecycle methods have nothing to act on.
 * One mutex serialises drop, pause, resume, update, close and shutdown. Received and dropped
 * counts for the server go to the StatisticService.
 */
package com.pelsavio.pixiebob.source.forward;

import com.pelsavio.pixiebob.source.domain.SyslogForwardServer;
import com.pelsavio.pixiebob.source.domain.SyslogForwardTask;
import com.pelsavio.pixiebob.source.queue.JsonLogEventTransformer;
import com.pelsavio.pixiebob.source.queue.LogstashPersistentQueue;
import com.pelsavio.pixiebob.source.queue.PersistentQueue;
import com.pelsavio.pixiebob.source.queue.consumer.LogConsumer;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ForwardQueue implements PersistentQueue {

    private static final Logger logger = LogManager.getLogger(ForwardQueue.class);
    /**
     * Subdirectory of the queue root that holds one directory per server ID.
     */
    final static String DIRECTORY_NAME = "forward";

    /**
     * Guards changes to queue and consumer state; put and consume bypass it and go straight to the
     * queue.
     */
    private final Object mutex = new Object();
    private int capacity;
    private int maxConcurrentConsumer;
    private int batchSize;
    private long maxBytes;

    private String queueRootDirectory;
    private long minFlushTimeInSeconds;
    private int connectTimeoutInMilliSeconds;
    private int soTimeoutInMilliSeconds;

    private SyslogForwardServer server;
    private SyslogForwardTask task;

    private LogstashPersistentQueue queue;
    private SubForwardConsumer consumer;
    private JsonLogEventTransformer logEventTransformer;
    private StatisticService statisticService;

    private int gracefullyShutdownTimeoutInMilliSeconds;

    public ForwardQueue(SyslogForwardServer server, SyslogForwardTask task) {
        this.server = server;
        this.task = task;
    }

    public void setGracefullyShutdownTimeoutInMilliSeconds(int gracefullyShutdownTimeoutInMilliSeconds) {
        this.gracefullyShutdownTimeoutInMilliSeconds = gracefullyShutdownTimeoutInMilliSeconds;
    }

    /**
     * Non-directories are skipped, and an IOException is logged rather than thrown, so close still
     * finishes.
     */
    static void deleteDirectory(File directory) {
        try {
            if (directory.isDirectory())
                FileUtils.deleteDirectory(directory);
        } catch (IOException e) {
            logger.error("Delete syslog forward queue file failed. Path: {}", directory.getAbsolutePath(), e);
        }
    }

    public void setStatisticService(StatisticService statisticService) {
        this.statisticService = statisticService;
    }

    @Override
    public void put(String entry) {
        // Counts the entry as received before queuing it, so an entry whose put throws is still
        // counted.
        statisticService.addReceivedForward(server.getID(), 1);
        queue.put(entry);
    }

    @Override
    public long getQueueCount() {
        return queue.getQueueCount();
    }

    @Override
    public int consume(int maxCount, LogConsumer callback) {
        return queue.consume(maxCount, callback);
    }

    @Override
    public int drop(int count) {
        synchronized (mutex) {
            logger.debug("Prepared to drop {} logs", count);
            // Entries already held by the consumer are dropped first, and only the shortfall comes
            // from the queue: with count 10 and 4 dropped by the consumer, the queue is asked for
            // 6, and 4 plus whatever it drops is returned.
            int droppedFromMemory = consumer.drop(count);
            int total = droppedFromMemory;
            if (droppedFromMemory != count) {
                logger.debug("Just dropped {} logs, drop {} logs from queue.", droppedFromMemory, count - droppedFromMemory);
                int droppedFromQueue = queue.drop(count - droppedFromMemory);
                // Only drops from the queue are added to the dropped statistic here.
                statisticService.addDroppedForward(server.getID(), droppedFromQueue);
                total += droppedFromQueue;
            }
            return total;
        }
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setMaxConcurrentConsumer(int maxConcurrentConsumer) {
        this.maxConcurrentConsumer = maxConcurrentConsumer;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public void setMaxBytes(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    public void setQueueRootDirectory(String queueRootDirectory) {
        this.queueRootDirectory = queueRootDirectory;
    }

    public void setMinFlushTimeInSeconds(long minFlushTimeInSeconds) {
        this.minFlushTimeInSeconds = minFlushTimeInSeconds;
    }

    public void setConnectTimeoutInMilliSeconds(int connectTimeoutInMilliSeconds) {
        this.connectTimeoutInMilliSeconds = connectTimeoutInMilliSeconds;
    }

    public void setSoTimeoutInMilliSeconds(int soTimeoutInMilliSeconds) {
        this.soTimeoutInMilliSeconds = soTimeoutInMilliSeconds;
    }

    public void setLogEventTransformer(JsonLogEventTransformer logEventTransformer) {
        this.logEventTransformer = logEventTransformer;
    }

    /**
     * Permanent removal: stops the consumer, closes the queue, discards the server's statistics
     * and deletes its directory; any failure is logged rather than thrown.
     */
    public void close() {
        try {
            synchronized (mutex) {
                consumer.stop();
                queue.close(false);
                logger.info("Destroy: {}", server.getID());
                statisticService.destroyForwardMatrix(server.getID());
                deleteDirectory(getForwardDirectory(server));
            }
        } catch (Exception e) {
            logger.error("Close syslog forward queue failed.", e);
        }
    }

    /**
     * Unlike close, only closes the queue, leaving the consumer, statistics and on-disk files in
     * place.
     */
    public void shutdown() {
        try {
            synchronized (mutex) {
                queue.close();
            }
        } catch (Exception e) {
            logger.error("Shutdown syslog forward queue failed.", e);
        }
    }

    /**
     * Must follow the setters, since createQueue reads their values; a second call replaces the
     * queue and consumer.
     */
    public void open() throws IOException {
        createQueue(server, task);
        queue.open();
    }

    public void pause() {
        // The queue and its consumer are paused together under the mutex, so a drop or update
        // cannot run between the two calls.
        synchronized (mutex) {
            queue.pause();
            consumer.pause();
        }
    }

    public void resume() {
        synchronized (mutex) {
            queue.resume();
            consumer.resume();
        }
    }

    /**
     * Replaces the stored server and task and passes them to the live consumer; the queue itself
     * is not rebuilt.
     */
    public void update(SyslogForwardServer server, SyslogForwardTask task) throws Exception {
        synchronized (mutex) {
            this.server = server;
            this.task = task;
            consumer.update(server, task);
            logger.debug("Syslog forward is resumed. Server ID: {}, Server Name: {}", server.getID(), server.getName());
        }
    }

    private void createQueue(SyslogForwardServer server, SyslogForwardTask task) {
        // Built from the root's last segment: with root /data/q and server ID 7 this is forward/7,
        // while the full root path is set separately below.
        String queueDirectoryPath = String.format("%s%s%s", getForwardRootDirectory().getName(), File.separator, server.getID());
        queue = new LogstashPersistentQueue(queueDirectoryPath, capacity, maxConcurrentConsumer, batchSize, maxBytes);
        queue.setMinFlushTimeInSeconds(minFlushTimeInSeconds);
        queue.setQueueRootDirectory(queueRootDirectory);
        // Elasticsearch and database status checks are turned off for this queue.
        queue.setCheckElasticsearchStatus(false);
        queue.setCheckDatabaseStatus(false);
        queue.setGracefullyShutdownTimeoutInMilliSeconds(gracefullyShutdownTimeoutInMilliSeconds);

        // The consumer gets the timeouts as they stand now; later setter calls do not reach it.
        consumer = new SubForwardConsumer(server, task, connectTimeoutInMilliSeconds, soTimeoutInMilliSeconds);
        consumer.setLogEventTransformer(logEventTransformer);
        consumer.setStatisticService(statisticService);
        queue.setConsumer(consumer);
    }

    private File getForwardDirectory(SyslogForwardServer server) {
        // Full location that close deletes: with root /data/q and ID 7, this is /data/q/forward/7.
        return new File(getForwardRootDirectory(), String.valueOf(server.getID()));
    }

    private File getForwardRootDirectory() {
        return new File(queueRootDirectory, DIRECTORY_NAME);
    }
}
