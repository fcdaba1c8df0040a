/*
 * Stores string messages in a Logstash acked queue, either file-backed or in memory, and feeds
 * them in batches to a LogConsumer. open() builds the queue settings, opens the queue, creates a
 * fixed-size consumer pool and, if a consumer is set, starts one monitor thread. The monitor loops
 * on the volatile command field, which pause, resume and close change from other threads. While
 * the enabled health checks report Elasticsearch or the database unhealthy, it sleeps instead of
 * reading. Otherwise it prefers a batch from backOutQueue, where consumeMessage keeps batches
 * whose consumer threw RollbackException, and then submits the batch to the pool. close stops the
 * monitor, then the pool, then the queue, while consume and drop read one batch on the caller's
 * thread.
 */
package com.pelsavio.pixiebob.source.queue;

import com.pelsavio.pixiebob.source.exception.RollbackException;
import com.pelsavio.pixiebob.source.queue.consumer.LogConsumer;
import com.pelsavio.pixiebob.source.service.DatabaseStatusManager;
import com.pelsavio.pixiebob.source.service.ElasticSearchStatusManager;
import com.pelsavio.pixiebob.source.service.SystemStatusManager;
import com.pelsavio.pixiebob.source.util.NamedThreadFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.logstash.ackedqueue.Batch;
import org.logstash.ackedqueue.Queue;
import org.logstash.ackedqueue.Settings;
import org.logstash.ackedqueue.SettingsImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class LogstashPersistentQueue implements PersistentQueue {

    /**
     * Values held in command: RUNNING lets the monitor read batches, PAUSE keeps it sleeping in
     * 3-second steps, and STOP ends its loop.
     */
    private static final int RUNNING = 0;
    private static final int STOP = 1;
    private static final int PAUSE = 2;

    private Logger logger = LogManager.getLogger(this.getClass());

    /**
     * Built by createQueue inside open(), so put, consume, getQueueCount and getQueueByteSize need
     * open() to have run first.
     */
    private Queue queue;

    /**
     * Turned into milliseconds as the readBatch wait, and close also waits this long plus 5 s for
     * the monitor. For example, 5 gives reads of up to 5000 ms and a close wait of 10000 ms.
     */
    @Value("${ackedqueue.flushTime}")
    private long minFlushTimeInSeconds;

    /**
     * For a persistent queue, the files go in the absolute path of queueRootDirectory/queueName.
     */
    @Value("${ackedqueue.directory}")
    private String queueRootDirectory; // queue root directory

    private int capacity;

    private String queueName;

    /**
     * Sets the pool's core and maximum thread count, its work-queue length and the bound given to
     * BoundedExecutor.
     */
    private int maxConcurrentConsumer;

    /**
     * Largest batch the monitor asks readBatch for; consume and drop pass their own count instead.
     */
    private int batchSize;

    private long maxBytes;

    /**
     * Read once by registerConsumer to decide whether a monitor starts, so it must be set before
     * open(). The submitted tasks read the field again when they run.
     */
    private LogConsumer consumer;

    private BoundedExecutor executor;

    /**
     * Stays null when no consumer was set at open(), and close checks for that.
     */
    private ExecutorService monitorExecutor;

    /**
     * Sleep between health checks while Elasticsearch or the database is unhealthy.
     */
    @Value("${queueMonitor.checkHealthy.interval.ms}")
    private int checkHealthyIntervalInMs;

    @Autowired
    private ElasticSearchStatusManager elasticSearchStatusManager;

    @Autowired
    private SystemStatusManager systemStatusManager;

    @Autowired
    private DatabaseStatusManager databaseStatusManager;

    private boolean isPersistent;

    /**
     * Unbounded and thread-safe, because pool threads add rolled-back batches and the monitor
     * thread polls them. Batches here are still open, and the monitor takes them before reading
     * new ones.
     */
    private BlockingQueue<Batch> backOutQueue = new LinkedBlockingQueue<Batch>();

    /**
     * Both checks default to on, and the setters can turn either off.
     */
    private boolean checkElasticsearchStatus = true;
    private boolean checkDatabaseStatus = true;

    /**
     * Volatile so the monitor thread sees changes made by pause, resume and close on other
     * threads.
     */
    private volatile int command = RUNNING;

    private LogConsumer dropLogConsumer = new DropLogConsumer();

    /**
     * A value of 0 means unset, and close then replaces it with 10000.
     */
    private int gracefullyShutdownTimeoutInMilliSeconds;

    /**
     * Constructor for PersistentQueue class.
     * 
     * @param queueName
     *            - queue name
     * @param capacity
     *            - queue capacity
     * @param maxConcurrentConsumer
     *            - max concurrent consumer thread
     * @param batchSize
     *            - batch size
     * @param maxBytes
     *            - max queue size in bytes
     */
    public LogstashPersistentQueue(String queueName, int capacity,
            int maxConcurrentConsumer, int batchSize, long maxBytes) {
        // Delegates with isPersistent true, so this constructor gives a file-backed queue.
        this(queueName, capacity, maxConcurrentConsumer, batchSize, maxBytes, true);
    }

    /**
     * Constructor for PersistentQueue class.
     * 
     * @param queueName
     *            - queue name
     * @param capacity
     *            - queue capacity
     * @param maxConcurrentConsumer
     *            - max concurrent consumer thread
     * @param batchSize
     *            - batch size
     * @param maxBytes
     *            - max queue size in bytes
     * @param isPersistent
     *            - is queue persistent (store in file system)
     */
    public LogstashPersistentQueue(String queueName, int capacity,
            int maxConcurrentConsumer, int batchSize, long maxBytes,
            boolean isPersistent) {
        // Only stores settings; no queue or thread exists until open().
        this.queueName = queueName;
        this.capacity = capacity;
        this.maxConcurrentConsumer = maxConcurrentConsumer;
        this.batchSize = batchSize;
        this.isPersistent = isPersistent;
        this.maxBytes = maxBytes;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.Closeable#close()
     */
    @SuppressWarnings("resource")
    public void close() throws IOException {
        // Closes gracefully, waiting for the monitor and consumer threads before forcing them.
        close(true);
    }

    /**
     * Close the PesistentQueue.
     * 
     * @param graceful - true: graceful shutdown, false: force shutdown.
     * @throws IOException
     */
    @SuppressWarnings("resource")
    public void close(boolean graceful) throws IOException {
        // If graceful shutdown time is not set (= 0), set it to 10 sec (=
        // 10,000 ms).
        if (gracefullyShutdownTimeoutInMilliSeconds == 0) {
            // Writes the field, so the 10000 ms default stays for later calls.
            setGracefullyShutdownTimeoutInMilliSeconds(10000);
        }

        logger.info(
                "Start to stop monitor thread of {} queue. Graceful: {}",
                queueName, graceful);
        // STOP is set before the shutdown so the monitor loop ends after its current step rather
        // than reading again.
        command = STOP;
        if (monitorExecutor != null) {
            // shutdown does not interrupt, and the monitor may be blocked in readBatch for up to
            // minFlushTimeInSeconds*1000 ms. That is why the graceful wait adds 5000 ms to it.
            monitorExecutor.shutdown();

            if (graceful) {
                try {
                    monitorExecutor.awaitTermination(
                            minFlushTimeInSeconds * 1000 + 5000,
                            TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    logger.error(
                            "Interrupt in awaiting monitor thread of {} queue completed.",
                            queueName, e);
                }
            }
        }

        // Runs after a timed-out wait, or at once when graceful is false, and shutdownNow
        // interrupts the monitor thread.
        if (monitorExecutor != null && !monitorExecutor.isTerminated()) {
            logger.info("Force stop monitor thread of {} queue.", queueName);
            monitorExecutor.shutdownNow();
        }

        logger.info("Monitor thread of {} queue is stopped", queueName);

        logger.info("Start to stop consumer thread of {} queue. Graceful: {}",
                queueName, graceful);
        // The pool is stopped after the monitor because the monitor is the thread that submits
        // batches to it.
        executor.shutdown();
        if (graceful) {
            try {
                executor.awaitTermination(
                        gracefullyShutdownTimeoutInMilliSeconds,
                        TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                logger.error(
                        "Interrupt in awaiting consumer thread of {} queue completed.",
                        queueName, e);
            }
        }

        if (executor != null && !executor.isTerminated()) {
            logger.info("Force stop consumer thread of {} queue.", queueName);
            executor.shutdownNow();
        }

        logger.info("Consumer thread of {} queue is stopped", queueName);

        // The queue is closed last, after the threads that read and close batches have been asked
        // to stop.
        if (queue != null) {
            logger.info("Close {} queue.", queueName);
            queue.close();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.pelsavio.pixiebob.source.queue.PersistentQueue#consume(int,
     * com.pelsavio.pixiebob.source.queue.consumer.LogConsumer)
     */
    @Override
    public int consume(int count, LogConsumer consumer) {
        Batch batch = null;
        int result = 0;
        try {
            // Waits up to minFlushTimeInSeconds*1000 ms for at most count messages. The result is
            // 0 when no batch comes back, when the read throws IOException, or when the consumer
            // throws RollbackException. A rolled-back batch goes to backOutQueue and is retried by
            // the monitor with the field consumer, not the one passed here.
            batch = queue.readBatch(count, minFlushTimeInSeconds * 1000);
            result = consumeMessage(consumer, batch);
        } catch (IOException e) {
            logger.error(e, e);
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.pelsavio.pixiebob.source.queue.PersistentQueue#drop(int)
     */
    @Override
    public int drop(int count) {
        // Reads a batch and hands it to DropLogConsumer, which only logs. consumeMessage then
        // closes it as it would for any consumer, so the returned count of messages leaves the
        // queue.
        return consume(count, dropLogConsumer);
    }

    public LogConsumer getConsumer() {
        return consumer;
    }

    /**
     * Set consumer of the queue.
     * 
     * @param consumer
     *            - {@link LogConsumer}
     */
    public void setConsumer(LogConsumer consumer) {
        // A consumer set after open() does not start a monitor, but tasks submitted later pick up
        // the new value.
        this.consumer = consumer;
    }

    /**
     * Get graceful shutdown time.
     * 
     * @return - graceful shutdown timeout in millisecond.
     */
    public int getGracefullyShutdownTimeoutInMilliSeconds() {
        return gracefullyShutdownTimeoutInMilliSeconds;
    }

    /**
     * Set queue graceful shutdown timeout.
     * 
     * @param gracefullyShutdownTimeoutInMilliSeconds
     *            - graceful shutdown timeout in millisecond.
     */
    public void setGracefullyShutdownTimeoutInMilliSeconds(
            int gracefullyShutdownTimeoutInMilliSeconds) {
        this.gracefullyShutdownTimeoutInMilliSeconds = gracefullyShutdownTimeoutInMilliSeconds;
    }

    /**
     * Get queue size in bytes.
     * 
     * @return queue size in bytes.
     */
    public long getQueueByteSize() {
        return queue.getCurrentByteSize();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.pelsavio.pixiebob.source.queue.PersistentQueue#getQueueCount()
     */
    @Override
    public long getQueueCount() {
        // The figure is the queue's unacked count, so batches that were read but not yet closed,
        // such as those waiting in backOutQueue, can still be in it.
        return queue.getUnackedCount();
    }

    /**
     * Open the queue, create queue on file system and start consumer thread to
     * handle queue content,
     * 
     * @throws IOException
     */
    @PostConstruct
    public void open() throws IOException {
        // start queue
        command = RUNNING;
        // Spring runs this after the @Value fields are injected, which createQueue needs for the
        // directory. The queue is opened before registerConsumer starts threads that read from it.
        createQueue(isPersistent);
        queue.open();
        registerConsumer();
    }

    /**
     * Pause the queue.
     */
    public void pause() {
        // Takes effect at the monitor's next check; a readBatch already waiting and batches
        // already submitted still run.
        command = PAUSE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.pelsavio.pixiebob.source.queue.PersistentQueue#put(java.lang.String
     * )
     */
    @Override
    public void put(String message) {
        try {
            // StringWrapper turns the message into UTF-8 bytes when the queue writes it.
            StringWrapper wrapper = new StringWrapper(message);
            // An IOException from the write is logged and rethrown unchecked, so the caller knows
            // the message was not stored.
            queue.write(wrapper);
        } catch (IOException e) {
            logger.error(e);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Resume the queue.
     */
    public void resume() {
        // The monitor leaves its pause loop within one 3000 ms sleep.
        command = RUNNING;
    }

    public void setCheckDatabaseStatus(boolean checkDatabaseStatus) {
        this.checkDatabaseStatus = checkDatabaseStatus;
    }

    public void setCheckElasticsearchStatus(boolean checkElasticsearchStatus) {
        this.checkElasticsearchStatus = checkElasticsearchStatus;
    }

    /**
     * Changes the readBatch wait for the next read and the monitor wait in close.
     */
    public void setMinFlushTimeInSeconds(long minFlushTimeInSeconds) {
        this.minFlushTimeInSeconds = minFlushTimeInSeconds;
    }

    /**
     * Only createQueue reads this, so it must be set before open().
     */
    public void setQueueRootDirectory(String queueRootDirectory) {
        this.queueRootDirectory = queueRootDirectory;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("minFlushTimeInSeconds", minFlushTimeInSeconds)
                .append("queueRootDirectory", queueRootDirectory)
                .append("capacity", capacity).append("queueName", queueName)
                .append("maxConcurrentConsumer", maxConcurrentConsumer)
                .append("batchSize", batchSize).toString();
    }

    /**
     * Process batch of message. Process steps.
     * 
     * <pre>
     * 1. transform to string list 
     * 2. invoke {@link LogConsumer#consume(List)} method
     * 3. if exception happens
     *    3.1 if {@link RollbackException} happens, then save the batch to local queue for retry later
     *    3.2 if other exception or error happens, the log the exception or error.
     * 4. Finally, close the batch of message unless it was saved for retry.
     * </pre>
     * 
     * @param consumer
     *            - {@link LogConsumer}
     * @param batch
     *            - {@link Batch} of messages
     * @return processed count.
     */
    private int consumeMessage(LogConsumer consumer, Batch batch) {
        // On success the result is the batch size. It is also the batch size after any Exception
        // or Error other than RollbackException, because the batch is still closed and not
        // retried.
        int count = 0;
        if (batch != null) {
            boolean isBackoutQueue = false;
            try {
                // convert StringWrapper to String list
                List<?> stringWrappers = batch.getElements();
                // The count is taken before consuming, so a consumer that throws something other
                // than RollbackException does not change it.
                count = stringWrappers.size();
                List<String> messages = new ArrayList<String>();
                // The cast holds because createQueue sets StringWrapper as the element class.
                for (StringWrapper wrapper : (List<StringWrapper>) stringWrappers) {
                    messages.add(wrapper.getMessage());
                }

                // consume the messages
                if (consumer != null) {
                    // With a null consumer nothing is delivered, but the batch is still closed and
                    // counted. For example, a batch of 10 returns 10.
                    consumer.consume(messages);
                }
            } catch (RollbackException e) {
                logger.error(e, e);
                // The batch is left open and queued for the monitor, and the result is 0 because
                // nothing counts as consumed.
                isBackoutQueue = true;
                backOutQueue.add(batch);
                count = 0;
            } catch (Exception e) {
                logger.error(e, e);
            } catch (Error e) {
                logger.error(e, e);
            } finally {
                // a batch kept for retry stays open
                if (!isBackoutQueue) {
                    try {
                        // An IOException on close is only logged, and the count is still returned.
                        batch.close();
                    } catch (IOException e) {
                        logger.error(e);
                    }
                }
            }
        }
        return count;
    }

    /**
     * Create queue on file system or in memory.
     * 
     * @param isPersistent
     *            - flag to indicate whether the queue is persistent.
     */
    private void createQueue(boolean isPersistent) {
        // The two branches differ only in storage location and IO factories, and both share the
        // element class, capacity and byte limit.
        Settings.Builder builder = null;
        if (isPersistent) {
            // For example, a root of /data/q and a name of logs give the directory /data/q/logs.
            builder = SettingsImpl.fileSettingsBuilder(
                    (new File(queueRootDirectory, queueName)).getAbsolutePath())
                    .checkpointIOFactory(new FileCheckpointIOFactory())
                    .elementClass(StringWrapper.class)
                    .elementIOFactory(new MmapPageIOFactory())
                    .capacity(capacity).queueMaxBytes(maxBytes);
        } else {
            builder = SettingsImpl
                    .memorySettingsBuilder()
                    .checkpointIOFactory(new MemoryCheckpointIOFactory())
                    .elementClass(StringWrapper.class)
                    .elementIOFactory(new ByteBufferPageIOFactory())
                    .capacity(capacity).queueMaxBytes(maxBytes);
        }
        Settings settings = builder.build();
        queue = new DataQueue(settings);
    }

    /**
     * monitor the queue, consume messages in the queue, check the queue status.
     */
    private void monitorQueue() {
        while (command != STOP) {
            // An interrupt during the pause sleep is logged and the loop keeps checking command.
            while (command == PAUSE) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    logger.error(e, e);
                }
            }

            // A disabled flag skips that check. If Elasticsearch is unhealthy, the database is not
            // asked because of short-circuit evaluation.
            if ((checkElasticsearchStatus && !elasticSearchStatusManager
                    .isHealthy())
                    || (checkDatabaseStatus && !databaseStatusManager
                            .isHealthy())) {
                logger.debug(
                        "ES({}/{}) or Database({}/{}) is unhealthy, sleep {} ms and try later.",
                        checkElasticsearchStatus,
                        elasticSearchStatusManager.isHealthy(),
                        checkDatabaseStatus, databaseStatusManager.isHealthy(),
                        checkHealthyIntervalInMs);
                try {
                    // For example, an interval of 5000 re-checks the state every 5 seconds until
                    // both enabled services report healthy.
                    Thread.sleep(checkHealthyIntervalInMs);
                } catch (InterruptedException e) {
                    logger.error(e, e);
                }
            } else {
                // close may have set STOP while the health checks ran, so no new batch is read.
                if (command == STOP)
                    break;

                try {
                    Batch batch = null;

                    // process back out queue firstly
                    if (backOutQueue.size() > 0) {
                        logger.debug("backOutQueue.size() = {}",
                                backOutQueue.size());
                        // A zero timeout makes the poll return immediately rather than block.
                        batch = backOutQueue.poll(0, TimeUnit.MILLISECONDS);
                        logger.debug("batch(BackOutQueue) = {}", batch);
                    }

                    // process the acked queue
                    if (batch == null) {
                        // Blocks up to minFlushTimeInSeconds*1000 ms and may return null or an
                        // empty batch.
                        batch = queue.readBatch(batchSize, minFlushTimeInSeconds
                                * 1000);
                        logger.debug("batch(AckQueue) = {}", batch);
                    }

                    // Null or empty batches are not submitted, and the loop goes round to read
                    // again.
                    if (batch != null && batch.size() > 0) {
                        final Batch batchToConsume = batch;
                        // The batch is handed to the pool, and the loop goes on to read the next
                        // one.
                        executor.execute(() -> {
                            consumeMessage(consumer, batchToConsume);
                        });
                    }
                } catch (InterruptedException e) {
                    // Interrupts from the poll or the submit are logged at info during system
                    // shutdown and as errors otherwise.
                    if (systemStatusManager.isShutdown()) {
                        logger.info(
                                "Consuming logs in queue encounters interrupt because of system shutdown. Exception: {}",
                                e.getMessage());
                    } else {
                        logger.error(e, e);
                    }
                } catch (Exception e) {
                    // The loop continues after any exception or error, so one failed read does not
                    // stop the monitor.
                    logger.error(e, e);
                } catch (Error e) {
                    logger.error(e, e);
                }
            }
        }
    }

    /**
     * create consumer threads.
     * 
     * @see {@link LogConsumer}
     */
    private void registerConsumer() {
        // The pool is built once and reused if open() runs again.
        if (executor == null) {
            int corePoolSize = maxConcurrentConsumer;
            // With maxConcurrentConsumer 4, this makes 4 threads and a fair queue of 4 slots. Core
            // equals maximum, so the 10-second keep-alive does not shrink the pool.
            executor = new BoundedExecutor(new ThreadPoolExecutor(corePoolSize,
                    corePoolSize, 10L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(corePoolSize, true),
                    new NamedThreadFactory(queueName, true)), corePoolSize);
        }

        // Without a consumer no monitor runs, and messages leave the queue only through consume or
        // drop.
        if (consumer != null) {
            monitorExecutor = Executors.newFixedThreadPool(1,
                    new NamedThreadFactory(queueName + "Monitor", true));
            monitorExecutor.execute(() -> {
                monitorQueue();
            });
        }
    }

    /**
     * An inner class so it can log the enclosing queueName.
     */
    private class DropLogConsumer implements LogConsumer {

        private Logger logger = LogManager.getLogger(this.getClass());

        @Override
        public void consume(List<String> messages) {
            // The count is logged at info, and each dropped message only at debug level.
            logger.info("Drop logs from queue. Size: {}", messages.size());
            if (logger.isDebugEnabled()) {
                for (String message : messages) {
                    logger.debug("Drop log from {} queue. Log = {}", queueName,
                            message);
                }
            }

        }
    }

}
