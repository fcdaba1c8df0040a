/*
 * Builds a tree of shutdown steps at startup and runs it when the container destroys the bean.
 * Sequential jobs run their children in order, and parallel jobs start one thread per child and
 * wait for all of them, so the tree fixes which steps overlap. The order is: send the shutdown
 * signal to the system status manager, wait for in-flight log and report requests side by side,
 * stop the reactor dispatcher, then close the persistent queues. Queues that were not injected are
 * left out of the tree.
 */
package com.pelsavio.pixiebob.source.service;

import com.pelsavio.pixiebob.source.forward.ForwardQueueHandler;
import com.pelsavio.pixiebob.source.queue.LogstashPersistentQueue;
import com.pelsavio.pixiebob.source.util.RequestStatusManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import reactor.core.Reactor;

@Component
public class GracefulShutdownManager {
    private Logger logger = LogManager.getLogger(this.getClass());

    @Value("#{logQueue}")
    private LogstashPersistentQueue logQueue;

    @Value("#{logBatchQueue}")
    private LogstashPersistentQueue batchLogQueue;

    @Value("#{reportQueue}")
    private LogstashPersistentQueue reportQueue;

    @Autowired
    private ForwardQueueHandler forwardQueueHandler;

    @Autowired
    private SystemStatusManager systemStatusManager;

    @Autowired
    private RequestStatusManager requestStatusManager;

    @Autowired
    private Reactor reactor;

    @Value("${log.processing.shutdownTimeout}")
    private int logRequestShutdownTimeoutInMilliSeconds;

    @Value("${report.processing.shutdownTimeout}")
    private int reportRequestShutdownTimeoutInMilliSeconds;

    @Value("${reactor.processing.shutdownTimeout}")
    private int reactorRequestShutdownTimeoutInMilliSeconds;

    /**
     * Root of the shutdown tree; it is null until init runs, so destroy depends on init having
     * completed.
     */
    private ShutdownJob job;

    @PostConstruct
    public void init() {
        SequentialShutdownJob sequentialShutdownJob = new SequentialShutdownJob();
        //1. send shutdown signal
        sequentialShutdownJob.add(() -> shutdownSignal());

        //2. shutdown endpoint request
        ParallelShutdownJob parallelRequestShutdownJob = new ParallelShutdownJob();
        parallelRequestShutdownJob.add(() -> shutdownLogProcessingRequest());
        parallelRequestShutdownJob.add(() -> shutdownReportProcessingRequest());

        sequentialShutdownJob.add(parallelRequestShutdownJob);

        //3. shutdown reactor
        sequentialShutdownJob.add(() -> shutdownReactor());

        //4. shutdown persistent queue
        ParallelShutdownJob parallelQueueShutdownJob = new ParallelShutdownJob();

        //log queues
        SequentialShutdownJob sequentialLogShutdownJob = new SequentialShutdownJob();
        if (logQueue != null) {
            sequentialLogShutdownJob.add(new QueueJob(logQueue));
        }
        if (batchLogQueue != null) {
            sequentialLogShutdownJob.add(new QueueJob(batchLogQueue));
        }

        //shutdown forward log queues
        if (forwardQueueHandler != null) {
            sequentialLogShutdownJob.add(new ForwardQueueJob(forwardQueueHandler));
        }

        // The log chain runs as one child of the parallel job, so its three closes stay in order
        // while the report queue closes on another thread at the same time.
        parallelQueueShutdownJob.add(sequentialLogShutdownJob);

        //report queue
        if (reportQueue != null) {
            parallelQueueShutdownJob.add(new QueueJob(reportQueue));
        }

        sequentialShutdownJob.add(parallelQueueShutdownJob);


        this.job = sequentialShutdownJob;
    }

    private void shutdownSignal() {
        systemStatusManager.shutdown();
    }


    private void shutdownLogProcessingRequest() {
        shutdownProcessingRequest(true);
    }

    private void shutdownReportProcessingRequest() {
        shutdownProcessingRequest(false);
    }

    /**
     * Waits for in-flight requests of one kind to finish, up to that kind's configured timeout in
     * milliseconds. This method does not cancel them itself; the log only records whether they
     * ended in time.
     */
    private void shutdownProcessingRequest(boolean shutdownLogRequest) {
        CountDownLatch countDownLatch = new CountDownLatch(1);

        int requestCount = 0;
        int shutdownTimeout = 0;

        if (shutdownLogRequest) {
            // The callback counts the one-shot latch down, and it is registered before the count
            // is read.
            requestStatusManager.registerLogCallback(() -> countDownLatch.countDown());
            requestCount = requestStatusManager.getLogProcessingRequest();
            shutdownTimeout = logRequestShutdownTimeoutInMilliSeconds;
        } else {
            requestStatusManager.registerReportCallback(() -> countDownLatch.countDown());
            requestCount = requestStatusManager.getReportProcessingRequest();
            shutdownTimeout = reportRequestShutdownTimeoutInMilliSeconds;
        }

        String tag = shutdownLogRequest ? "[Log]" : "[Report]";
        // With no requests in flight the wait is skipped entirely, so shutdown does not sit out
        // the timeout.
        if (requestCount != 0) {
            logger.info("Wait for {} processing request done", tag);
            boolean done = false;
            try {
                countDownLatch.await(shutdownTimeout, TimeUnit.MILLISECONDS);
                // A count of zero means the callback ran before the timeout; for example, a 5000
                // ms timeout that expires with the count still at 1 leaves done false.
                if (countDownLatch.getCount() == 0) {
                    done = true;
                }
            } catch (InterruptedException e) {
                logger.error("Interrupt in awaiting {} processing.", e);
            }

            if (done) {
                logger.info("{} processing requests are completed in advance", tag);
            } else {
                logger.info("Force stop all {} processing requests.", tag);
            }
        } else {
            logger.info("All {} requests are completed.", tag);
        }
    }

    public void shutdownReactor() {
        try {
            logger.info("Start to stop reactor.");
            // Lets the dispatcher finish queued work for up to the configured milliseconds. A
            // failure is logged, and the remaining steps still run.
            reactor.getDispatcher().awaitAndShutdown(reactorRequestShutdownTimeoutInMilliSeconds, TimeUnit.MILLISECONDS);
            logger.info("Reactor is stopped.");
        } catch (Exception e) {
            logger.error("Shutdown reactor failed.", e);
        }
    }


    @PreDestroy
    public void destroy() {
        try {
            System.out.println("ShutdownManager start...");
            // Only IOException is caught here; a runtime exception from a top-level step would
            // skip every later step.
            this.job.shutdown();
        } catch (IOException ex) {
            logger.error("Shutdown failed.", ex);
        }
    }

    private interface ShutdownJob {
        void shutdown() throws IOException;
    }

    private class QueueJob implements ShutdownJob {

        private LogstashPersistentQueue queue;

        public QueueJob(LogstashPersistentQueue queue) {
            this.queue = queue;
        }

        @Override
        public void shutdown() throws IOException {
            this.queue.close();
        }
    }

    private class ForwardQueueJob implements ShutdownJob {

        private ForwardQueueHandler handler;

        public ForwardQueueJob(ForwardQueueHandler handler) {
            this.handler = handler;
        }

        @Override
        public void shutdown() throws IOException {
            this.handler.shutdown();
        }
    }

    /**
     * Runs children in insertion order and stops at the first IOException, which propagates. In
     * the log chain, a failed close of the log queue therefore skips the batch queue and the
     * forward handler.
     */
    private class SequentialShutdownJob implements ShutdownJob {
        private List<ShutdownJob> jobList = new ArrayList<>();

        @Override
        public void shutdown() throws IOException {
            for (ShutdownJob job : jobList) {
                job.shutdown();
            }
        }

        public void add(ShutdownJob job) {
            this.jobList.add(job);
        }
    }

    /**
     * Starts one thread per child and joins them all, so it returns when the slowest child
     * finishes. An IOException in a child is logged in that thread, and an interrupt during a join
     * is logged while the remaining threads are still joined.
     */
    private class ParallelShutdownJob implements ShutdownJob {
        private List<ShutdownJob> jobList = new ArrayList<>();

        @Override
        public void shutdown(){
            // Shutdown job list in parallel.
            Thread[] threads = new Thread[jobList.size()];
            for (int i = 0; i < jobList.size(); i++) {
                final ShutdownJob job = jobList.get(i);
                Thread thread = new Thread(() -> {
                    try {
                        job.shutdown();
                    } catch (IOException e) {
                        logger.error(e, e);
                    }
                });
                thread.start();
                threads[i] = thread;
            }

            for (Thread thread : threads) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    logger.error(e, e);
                }
            }

        }

        public void add(ShutdownJob job) {
            this.jobList.add(job);
        }
    }

}
