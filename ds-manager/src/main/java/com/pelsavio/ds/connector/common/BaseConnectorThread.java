package com.pelsavio.ds.connector.common;

import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for worker threads that sleep between passes and can be woken early through wake().
 * Subclasses should check shutdown in run() after each snooze.
 */
public abstract class BaseConnectorThread extends Thread {

    private static final Log log = LogFactory.getLog(BaseConnectorThread.class);

    private volatile boolean wasAwoken = false;
    private final Object rendezvous = new Object();

    protected volatile boolean shutdown = false;
    protected volatile long shutdownMaxWaitMs = 5000; // default shutdown max wait

    /**
     * This replaces the thread interrupt with a wake-up. A thread blocked in snooze() returns true
     * instead of seeing InterruptedException, and its interrupt status is not set.
     */
    @Override
    public void interrupt() {
        wake();
    }

    public void wake() {
        synchronized (rendezvous) {
            wasAwoken = true;
            rendezvous.notifyAll();
        }
    }

    /**
     * Allows the thread to sleep for sleepTimeMs before getting woken. Returns
     * true if the thread was successfully waken during the sleep window,
     * otherwise returns false.
     * 
     * @param sleepTimeMs
     */
    protected boolean snooze(long sleepTimeMs) {
        synchronized (rendezvous) {
            // A wake() that arrived while the thread was not snoozing is kept until now. The next
            // snooze returns at once, so the wake-up is not lost.
            if (wasAwoken) { // sanity check
                wasAwoken = false;
                return true;
            }

            try {
                // Zero or negative sleep skips the wait, because wait(0) would block until
                // notified.
                if (sleepTimeMs > 0) {
                    rendezvous.wait(sleepTimeMs);
                }

                // The flag tells a real wake() apart from a timeout or a spurious return from
                // wait().
                if (wasAwoken) {
                    wasAwoken = false;
                    return true;
                } else {
                    return false;
                }
            } catch (InterruptedException ex) {
                log.warn("WakeableThread was interrupted - this should not happen, use wake() instead!",
                    ex);
                return true;
            }
        }
    }

    /**
     * Add a random delay to the given sleepTimeMs as snoozeTimeMs. To avoid
     * worst case. Default random max delay is set to 1/4 of the sleepTimeMs.
     * 
     * @param sleepTimeMs
     */
    protected void snoozeWithRandomDelay(long sleepTimeMs) {
        // nextInt requires a positive bound, so sleepTimeMs must be at least 4. For example, 1000
        // ms gives a snooze of 1000 to 1249 ms.
        int delay = (int) (sleepTimeMs / 4);
        int randomDelay = new Random().nextInt(delay);
        long randomSnoozeTimeMs = sleepTimeMs + randomDelay;
        snooze(randomSnoozeTimeMs);
    }

    /**
     * Used to shutdown the internal thread associated with this worker.
     */
    public void initiateShutdown(long maxWaitMs) {
        log.info(getClass().getSimpleName() + " thread closing.");
        // The flag is set before wake(), so the woken thread sees shutdown on its next check.
        shutdown = true;
        shutdownMaxWaitMs = maxWaitMs;
        wake();
    }

    /**
     * Used to wait for the closer thread to exit. This method will block the
     * calling thread, so only use this if the caller knows the underlying
     * thread is in the process of shutting down. Otherwise the thread will wait
     * indefinitely.
     */
    public void waitForShutdown() {
        try {
            this.join();
        } catch (InterruptedException e) {
            log.warn(
                "Interrupted while waiting " + getClass().getSimpleName()
                    + " to shutdown. Shutdown anyway.", e);
        }
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public abstract void run();

}
