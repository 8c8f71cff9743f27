package com.ralvivan.support.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the SDK's background tasks on one shared pool of daemon threads.
 */
public final class ThreadRunner {
    private static ExecutorService executor;

    private ThreadRunner() {
    }

    private static synchronized ExecutorService executor() {
        if (executor == null || executor.isShutdown())
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ThreadRunner");
                    t.setDaemon(true);
                    return t;
                }
            });
        return executor;
    }

    public static <T> Future<T> submit(Callable<T> task) {
        return executor().submit(task);
    }

    /**
     * Runs the tasks in parallel and returns once all of them are done.
     */
    public static void runAll(Runnable... tasks) {
        List<Future<?>> futures = new ArrayList<Future<?>>();
        for (Runnable task : tasks)
            futures.add(executor().submit(task));
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException e) {
                throw new RuntimeException(e.getCause());
            }
        }
    }

    /**
     * Stops the pool's threads; a later task starts a new pool.
     */
    public static synchronized void shutdown() {
        if (executor != null)
            executor.shutdownNow();
    }
}
