package com.pelsavio.pixiebob.source.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads it makes "name-1", "name-2" and so on, so a thread dump shows which queue a
 * thread works for.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final boolean daemon;
    private final AtomicInteger count = new AtomicInteger();

    /**
     * @param name
     *            - prefix of the thread names
     * @param daemon
     *            - whether the threads are daemon threads, which do not keep the JVM alive
     */
    public NamedThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
        thread.setDaemon(daemon);
        return thread;
    }
}
