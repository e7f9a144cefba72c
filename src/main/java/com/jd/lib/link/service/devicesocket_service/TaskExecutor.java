/*
 * Provides one shared, bounded thread pool for background tasks through a static executor.
 */
package com.jd.lib.link.service.devicesocket_service;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor {
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final int corePoolSize = cpuCount * 2 + 1;
    private static final int maxPoolSize = cpuCount * 4 + 1;
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "AsyncTask #" + threadCounter.getAndIncrement());
        }
    };

    /**
     * 最大128个任务
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(128);
    /**
     * Sized from the CPU count: 4 cores give 9 core and 17 maximum threads. Threads above the core
     * count start only when the 128-slot queue is full, idle extras exit after 1 s, and when both
     * are full the oldest queued task is dropped without notice.
     */
    public static final Executor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1,
            TimeUnit.SECONDS, workQueue, threadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
