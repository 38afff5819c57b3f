package com.pelsavio.ds.profiling;

import java.util.concurrent.Callable;

/**
 * Timing of a piece of code that a profiling service watches.
 */
public final class ProfiledCode {

    private ProfiledCode() {
    }

    /**
     * One run of profiled code (a screen or RPC request, an API call): its name and when it started
     * and finished.
     */
    public static class ProfiledCodeRequest {
        private final String name;
        private final Thread thread;
        private volatile long startTime;
        private volatile long endTime;

        public ProfiledCodeRequest(String name) {
            this.name = name;
            this.thread = Thread.currentThread();
        }

        public String getName() {
            return name;
        }

        /** The thread that made the request. */
        public Thread getThread() {
            return thread;
        }

        /** Marks the start (epoch milliseconds now). */
        public void start() {
            startTime = System.currentTimeMillis();
            endTime = 0L;
        }

        /** Marks the end (epoch milliseconds now). */
        public void finish() {
            endTime = System.currentTimeMillis();
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public boolean isFinished() {
            return endTime != 0L;
        }

        /** Milliseconds from start to end, or to now while running; 0 before the start. */
        public long getDuration() {
            if (startTime == 0L) {
                return 0L;
            }
            return (endTime != 0L ? endTime : System.currentTimeMillis()) - startTime;
        }

        @Override
        public String toString() {
            return name + " (" + getDuration() + " ms)";
        }
    }

    /**
     * Runs the code as a request of the service.
     */
    public static <T> T run(ProfilingService service, String name, Callable<T> code) throws Exception {
        ProfiledCodeRequest request = new ProfiledCodeRequest(name);
        service.requestStarting(request);
        try {
            return code.call();
        } finally {
            service.requestFinished(request);
        }
    }
}
