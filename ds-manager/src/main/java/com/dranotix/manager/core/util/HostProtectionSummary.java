package com.dranotix.manager.core.util;

/**
 * How many computers of a filter a module protects (the module is on for them: its light is
 * green, orange or red), of how many.
 */
public class HostProtectionSummary {

    private final long protectedCount;
    private final long total;

    public HostProtectionSummary(long protectedCount, long total) {
        this.protectedCount = protectedCount;
        this.total = total;
    }

    public long getProtected() {
        return protectedCount;
    }

    public long getUnprotected() {
        return total - protectedCount;
    }

    public long getTotal() {
        return total;
    }
}
