/*
 * Takes builders from one queue, builds each one and adds the resulting event to the publish
 * queue, counting successes and validation failures. It loops on a single thread until disabled or
 * interrupted, and on exit discards whatever builders remain queued.
 */
package com.pelsavio.ds.dstelemetry.prism;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TelemetryEventBuilderProcessor implements Runnable {

    protected static final Log log = LogFactory.getLog(TelemetryEventBuilderProcessor.class);
    private BlockingQueue<TelemetryEvent.Builder<?>> telemetryEventBuilderQueue;
    private BlockingQueue<TelemetryEvent> telemetryEventPublishQueue;

    /**
     * Set by run itself; DSTelemetryPrism reads it to decide whether the loop must be started
     * again on a new thread.
     */
    private volatile boolean isRunning = false;
    /**
     * Checked only between items, and take blocks, so clearing it stops the loop only after one
     * more builder arrives and is processed.
     */
    private volatile boolean enabled = true;

    /**
     * Atomic because the status event reads these counters from other threads while this loop
     * updates them.
     */
    private AtomicLong processSuccessCount;
    private AtomicLong processFailedCount;

    protected TelemetryEventBuilderProcessor(BlockingQueue<TelemetryEvent.Builder<?>> telemetryEventBuilderQueue,
            BlockingQueue<TelemetryEvent> telemetryEventPublishQueue) {
        this.telemetryEventBuilderQueue = telemetryEventBuilderQueue;
        this.telemetryEventPublishQueue = telemetryEventPublishQueue;
        processSuccessCount = new AtomicLong(0);
        processFailedCount = new AtomicLong(0);
    }

    @Override
    public void run() {
        log.debug("Telemetry Event Processor thread started");
        isRunning = true;
        try {
            while (!Thread.currentThread().isInterrupted() && enabled) {
                // Blocking is intentional.
                // Blocks when telemetryEventBuilderQueue is empty
                // Wakes when new items are added to telemetryEventBuilderQueue
                processTelemetryEvent(telemetryEventBuilderQueue.take());
            }
        } catch (InterruptedException e) {
            // Re-setting the interrupt flag keeps the interruption visible to the executor that
            // owns this thread.
            log.error("Telemetry Event Processor interrupted", e);
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every exit, including a runtime exception from build, so builders queued but
            // not yet taken are dropped rather than processed.
            log.info("Telemetry Event Processor thread stopping. Queue size before emptying: "
                    + telemetryEventBuilderQueue.size());
            telemetryEventBuilderQueue.clear();
            isRunning = false;
        }
    }

    private void processTelemetryEvent(TelemetryEvent.Builder<?> telemetryEventBuilder) {
        try {
            // Only ValidationException is caught; any other exception from build escapes run and
            // ends the loop through the finally block.
            TelemetryEvent telemetryEvent = telemetryEventBuilder.build();
            log.debug("Processing telemetry event: " + telemetryEvent.toString());
            telemetryEventPublishQueue.add(telemetryEvent);
            // Counted only after the event is in the publish queue, so the success count never
            // includes an event that failed to enqueue.
            processSuccessCount.incrementAndGet();
        } catch (ValidationException e) {
            log.error("Validation failed for telemetry event builder: \n" + telemetryEventBuilder.toString(), e);
            processFailedCount.incrementAndGet();
        }
    }

    protected boolean isRunning() {
        return isRunning;
    }

    protected boolean isEnabled() {
        return enabled;
    }

    protected void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected AtomicLong getProcessSuccessCount() {
        return processSuccessCount;
    }

    protected AtomicLong getProcessFailedCount() {
        return processFailedCount;
    }

}
