package com.pelsavio.ds.comms.health;

import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueLessThanPercentFullHealthSupplier implements BooleanSupplier {
    private static final Logger logger = LoggerFactory.getLogger(QueueLessThanPercentFullHealthSupplier.class);

    private final float queueThreshold;
    private final BlockingQueue<?> queue;
    private final int maxQueueSize;

    /**
     * Determine the health of a queue based on the percent used.
     *
     * @param queueThreshold Max fraction of queue allowed to be used, ie 0.85f is 85% full
     * @param queue Queue to use to evaluate health
     */
    public QueueLessThanPercentFullHealthSupplier(float queueThreshold, BlockingQueue<?> queue) {
        this.queueThreshold = queueThreshold;
        this.queue = queue;
        // Capacity is fixed at construction from size plus remaining capacity. For example, 10
        // queued with 90 free gives 100.
        this.maxQueueSize = queue.size() + queue.remainingCapacity();
    }

    @Override
    public boolean getAsBoolean() {
        if (maxQueueSize == 0) {
            // the max queue size is zero, means that we can't calculate percentage used
            // so just default to true
            logger.warn("Can't evaluate health of heartbeat queue since max size is 0, defaulting to healthy");
            return true;
        }
        float percentUsed = (float) queue.size() / maxQueueSize;
        // The comparison is strict: with 100 slots and a threshold of 0.85f, 84 queued is healthy
        // and 85 is not.
        boolean isHealthy = percentUsed < queueThreshold;

        // Guarded so the string formatting only runs when trace logging is enabled.
        if (logger.isTraceEnabled()) {
            logger.trace("Evaluating HB queue health; percentUsed={}, isHealthy={}",
                    String.format("%.2f", percentUsed * 100), isHealthy);
        }

        return isHealthy;
    }
}
