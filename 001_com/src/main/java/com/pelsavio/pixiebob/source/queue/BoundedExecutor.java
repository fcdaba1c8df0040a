/*
 * Limits how many tasks can be queued or running on an ExecutorService at once. A permit is taken
 * from a semaphore sized to the bound before each submit and is given back when the task finishes,
 * even by throwing, or when submission is rejected. When the limit is reached, execute blocks the
 * caller until a permit frees up. Lifecycle calls pass straight through to the wrapped service.
 */
package com.pelsavio.pixiebob.source.queue;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BoundedExecutor {
    private final ExecutorService executorService;
    private final Semaphore semaphore;

    public BoundedExecutor(ExecutorService executorService, int bound) {
        this.executorService = executorService;
        this.semaphore = new Semaphore(bound);
    }

    public void execute(final Runnable runnable) throws InterruptedException {
        semaphore.acquire();
        try {
            executorService.execute(() -> {
                try {
                    runnable.run();
                } finally {
                    semaphore.release();
                }
            });
        } catch (RejectedExecutionException e) {
            // Without this release, a rejected submit would keep its permit and permanently shrink
            // the bound.
            semaphore.release();
            throw e;
        }
    }

    public boolean isShutdown() {
        return executorService.isShutdown();
    }

    public void shutdown() {
        executorService.shutdown();
    }

    public boolean isTerminated() {
        return executorService.isTerminated();
    }

    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executorService.awaitTermination(timeout, unit);
    }

    public List<Runnable> shutdownNow() {
        return executorService.shutdownNow();
    }
}
