/*
 * Drives the persistent queue outside Spring. openQueue sets its fields as the application context
 * would and opens it in a temporary folder. Consumers are lambdas that record or reject batches,
 * and tests poll because delivery runs on the queue's own threads. The second test closes a queue
 * whose consumer keeps rolling back, then opens a new one on the same folder, so the pending
 * messages must come from disk.
 */
package com.pelsavio.pixiebob.source.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelsavio.pixiebob.source.exception.RollbackException;
import com.pelsavio.pixiebob.source.queue.consumer.LogConsumer;
import com.pelsavio.pixiebob.source.service.DatabaseStatusManager;
import com.pelsavio.pixiebob.source.service.ElasticSearchStatusManager;
import com.pelsavio.pixiebob.source.service.SystemStatusManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.test.util.ReflectionTestUtils;

public class LogstashPersistentQueueTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void quietQueueLogs() {
        // rolled back batches are logged at error level on every retry
        Configurator.setLevel("com.pelsavio.pixiebob.source.queue", Level.OFF);
    }

    /**
     * Built as the application context builds logQueue: constructor, consumer, @Value fields and
     * the status managers, then open().
     */
    private LogstashPersistentQueue openQueue(LogConsumer consumer) throws IOException {
        LogstashPersistentQueue queue = new LogstashPersistentQueue("logQueue", 1024 * 1024, 2, 10, 64L * 1024 * 1024);
        queue.setConsumer(consumer);
        // A one-second flush time and 100 ms health checks keep the waits in these tests short.
        ReflectionTestUtils.setField(queue, "minFlushTimeInSeconds", 1L);
        ReflectionTestUtils.setField(queue, "queueRootDirectory", folder.getRoot().getAbsolutePath());
        ReflectionTestUtils.setField(queue, "checkHealthyIntervalInMs", 100);
        // Fresh status managers stand where the context would inject its own.
        ReflectionTestUtils.setField(queue, "elasticSearchStatusManager", new ElasticSearchStatusManager());
        ReflectionTestUtils.setField(queue, "databaseStatusManager", new DatabaseStatusManager());
        ReflectionTestUtils.setField(queue, "systemStatusManager", new SystemStatusManager());
        queue.setGracefullyShutdownTimeoutInMilliSeconds(3000);
        // open comes last, after every field it may read has been set.
        queue.open();
        return queue;
    }

    /**
     * Polls every 20 ms until count messages have arrived or 10 s pass. It never fails by itself;
     * the assertions after it do.
     */
    private static void waitFor(List<String> received, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (received.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    @Test
    public void deliversPutMessagesToTheConsumerAndAcknowledgesThem() throws Exception {
        // The consumer adds from queue threads while the test reads, hence the synchronized list.
        List<String> received = Collections.synchronizedList(new ArrayList<String>());
        LogstashPersistentQueue queue = openQueue(messages -> received.addAll(messages));
        try {
            for (int i = 0; i < 25; i++) {
                // The é checks that non-ASCII text comes back unchanged.
                queue.put("message " + i + " \u00e9");
            }
            waitFor(received, 25);

            List<String> sorted = new ArrayList<>(received);
            // Sorted by the number in the second word, since the test does not rely on delivery
            // order.
            Collections.sort(sorted, (a, b) -> Integer.compare(Integer.parseInt(a.split(" ")[1]), Integer.parseInt(b.split(" ")[1])));
            assertEquals(25, sorted.size());
            for (int i = 0; i < 25; i++) {
                assertEquals("message " + i + " \u00e9", sorted.get(i));
            }
            // Gives acknowledgements time to land before the count is read; 0 means every message
            // was acknowledged.
            Thread.sleep(200);
            assertEquals(0, queue.getQueueCount());
        } finally {
            queue.close();
        }
    }

    @Test
    public void redeliversARolledBackBatchAfterReopen() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        // Every batch waits 50 ms and then throws RollbackException, so nothing is ever
        // acknowledged.
        LogstashPersistentQueue first = openQueue(messages -> {
            attempts.incrementAndGet();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            throw new RollbackException("database down");
        });
        first.put("a");
        first.put("b");
        first.put("c");
        long deadline = System.currentTimeMillis() + 10000;
        // Two attempts show that the rolled-back batch was handed over again at least once.
        while (attempts.get() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue("the rolled back batch is retried", attempts.get() >= 2);
        // All three messages are still counted after the rollbacks.
        assertEquals(3, first.getQueueCount());
        first.close();

        List<String> received = Collections.synchronizedList(new ArrayList<String>());
        // Same root folder as the first queue, so this queue starts with a, b and c on disk.
        LogstashPersistentQueue second = openQueue(messages -> received.addAll(messages));
        try {
            waitFor(received, 3);
            // The extra pause lets any duplicate delivery show up before the exact list is
            // compared.
            Thread.sleep(200);
            // Order and count must match the puts exactly.
            assertEquals(Arrays.asList("a", "b", "c"), new ArrayList<>(received));
            assertEquals(0, second.getQueueCount());
        } finally {
            second.close();
        }
    }
}
