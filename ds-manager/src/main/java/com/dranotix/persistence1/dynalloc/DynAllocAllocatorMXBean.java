/*
 * Read-only JMX view of the allocator: its settings, the last fractional size and activity ratio,
 * the server count, and running counts of polls, increases and decreases.
 */
package com.dranotix.persistence1.dynalloc;

public interface DynAllocAllocatorMXBean {

    double getActiveRatio();

    int getNumServers();

    int getGlobalConnectionTarget();

    double getActiveRatioReduceThreshold();

    double getActiveRatioReduceFactor();

    double getActiveRatioIncreaseThreshold();

    double getActiveRatioIncreaseFactor();

    double getWaitIncreaseFactor();

    double getMaxTotal();

    int getMinConnPerDbServer();

    int getConnDelta();

    long getNumIncreases();

    long getNumDecreases();

    long getNumPolls();
}
