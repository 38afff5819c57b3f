/*
 * Runs groups of Runnable tasks on a set of daemon worker threads and blocks the calling thread
 * until they finish. The constructor copies each input collection into its own queue and creates
 * no more workers than there are tasks in total; start launches the workers and joins them.
 * Workers share the queues and the round-robin start index under the lock on queues, and stop sets
 * a volatile flag that workers check before taking a task and again before running it. A worker
 * exits when a full pass over the queues finds no task.
 */
package com.pelsavio.ds.utils.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcurrentUtilities {
    
    /**
     * Returns only after every worker has ended, because start joins them; the instance is not
     * handed back to the caller.
     */
    public final static void run(final int totalThreads, final Collection<Collection<Runnable>> runnables) {
        ConcurrentUtilities concUtils = new ConcurrentUtilities(totalThreads, runnables);
        concUtils.start();
    }
    
    public final static void stop(final ConcurrentUtilities concUtils) {
    	concUtils.stop();
    }
    
    private static Logger log = LoggerFactory.getLogger(ConcurrentUtilities.class);
    private final List<PoolWorker> threads;
    /**
     * Guarded by its own monitor; currentQueueIdx below is read and written only inside the same
     * synchronized block.
     */
    final List<LinkedList<Runnable>> queues;
    int currentQueueIdx = 0;
    volatile boolean stop = false;

    public ConcurrentUtilities(final int totalThreads, final Collection<Collection<Runnable>> runnables) {
        int totalSize = 0;
        queues = new ArrayList<LinkedList<Runnable>>(runnables.size());
        for (final Collection<Runnable> queue : runnables) {
        	final LinkedList<Runnable> queueToAdd = new LinkedList<>();
            queueToAdd.addAll(queue);
            queues.add(queueToAdd);
            totalSize += queueToAdd.size();
        }
        int totalThreadsToUse = totalThreads;
        // Caps the worker count at the task count: totalThreads 8 with 3 tasks gives 3 workers,
        // and 0 tasks gives none, so start returns at once.
        if (totalSize < totalThreadsToUse) {
        	totalThreadsToUse = totalSize;
        }
        threads = new ArrayList<PoolWorker>(totalThreadsToUse);
        for (int i = 0; i < totalThreadsToUse; ++i) {
            PoolWorker worker = new PoolWorker();
            worker.setName("PoolWorker-" + i);
            // Daemon threads do not keep the JVM running once the other threads have ended.
            worker.setDaemon(true);
            threads.add(worker);
        }
    }
    
    public void start() {
        for (PoolWorker worker : threads) {
        	worker.start();
        }
        boolean interrupted = false;
        for (PoolWorker worker : threads) {
            // An interrupt during join is logged and the join is retried, so start never returns
            // while a worker is still running.
            while (true) {
                try {
                    worker.join();
                    break;
                } catch (InterruptedException e) {
                    log.warn("Unexpected InterruptedException", e);
                    interrupted = true;
                }
            }
        }
        // Restores the interrupt status only after all workers are joined, so the caller can still
        // see it.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Workers read the flag only between tasks, so a task that is already running finishes
     * normally.
     */
    public void stop() {
		stop = true;
	}

    protected class PoolWorker extends Thread {

        @Override
        public void run() {
            while (!stop) {
                Runnable r = null;
                synchronized (queues) {
                	// Take the next task round-robin across the queues, starting at the current queue
                	for (int i = currentQueueIdx; i < currentQueueIdx + queues.size(); ++i) {
                		// With 3 queues and currentQueueIdx 2, i runs 2, 3, 4 and visits queues 2,
                		// 0, 1.
                		int queueIdx = i % queues.size();
                		if (!queues.get(queueIdx).isEmpty()) {
                			r = queues.get(queueIdx).removeFirst();
                			// A null entry is logged and skipped, and the same queue is checked
                			// again.
                			if (r != null) {
                				break;
                			}
                			log.error("Null task encountered");
                			--i;
                		}
                	}
    				// Moves the start forward by one after every pass, whichever queue supplied
    				// the task, so successive takes begin at different queues.
    				currentQueueIdx = (currentQueueIdx + 1) % queues.size();
                    if (r == null) {
                    	return;
                    }
                }
                // A task taken after stop was set has already been removed from its queue and is
                // dropped without running.
                if (stop) {
                	break;
                }
                try {
                    r.run();
                } catch (final RuntimeException e) {
                    log.warn("Unexpected Runtime Exception: ", e);
                }
            }
        }
    }
}
