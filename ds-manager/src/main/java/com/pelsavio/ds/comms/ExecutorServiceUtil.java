package com.pelsavio.ds.comms;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExecutorServiceUtil {
    private ExecutorServiceUtil() {
        // private constructor
    }

    /**
     * Shutdown an executor service.
     *
     * @param executor
     *            ExecutorService to shutdown
     * @param executorName
     *            Executor name
     * @param waitTime
     *            Timeout when waiting to shutdown
     * @param waitTimeUnit
     *            TimeUnit of waitTime
     */
    public static void shutdownExecutorSafely(ExecutorService executor, String executorName, int waitTime, TimeUnit waitTimeUnit) {
        // executorName is only used in log messages and may be null.
        Preconditions.checkArgument(executor != null);
        Preconditions.checkArgument(waitTimeUnit != null);

        try {
            // New tasks are refused from here, but tasks already queued or running continue.
            executor.shutdown();
            // Blocks for at most waitTime; a zero or negative wait returns at once.
            boolean terminated = executor.awaitTermination(waitTime, waitTimeUnit);

            // Stop actively if waiting times out
            if (!terminated) {
                logger.debug("Waiting to terminate executor timed out, it has uncompleted tasks, will actively stop the tasks; executorName={}", executorName);
                // shutdownNow interrupts running tasks and returns those that never started. It
                // does not wait for the running ones to end.
                List<Runnable> notFinishedTasks = executor.shutdownNow();
                if (!notFinishedTasks.isEmpty()) {
                    logger.error("Actively stopping the tasks failed; executorName={}", executorName);
                } else {
                    logger.debug("Actively stopping the tasks passed, executor has shut down; executorName={}", executorName);
                }
            } else {
                logger.debug("Executor has terminated successfully; executorName={}", executorName);
            }
        } catch (InterruptedException e) {
            logger.error("Interrupted while shutting down executor; executorName={}", executorName, e);
            // Set interrupted flag as the InterruptedException throws and clears it
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Creates a named ThreadFactory for labeling threads in logs
     *
     * @param threadPoolName
     *            thread pool name, to which a thread counter is appended
     * @return a ThreadFactory with a named thread format
     */
    public static ThreadFactory createNamedThreadFactory(String threadPoolName) {
        // Threads are named by appending a counter, e.g. "pool-0", "pool-1". The default factory
        // supplies non-daemon, normal-priority threads.
        return new ThreadFactoryBuilder()
                .setNameFormat(threadPoolName + "-%d")
                .setThreadFactory(Executors.defaultThreadFactory())
                .build();
    }

    private static final Logger logger = LoggerFactory.getLogger(ExecutorServiceUtil.class);
}
