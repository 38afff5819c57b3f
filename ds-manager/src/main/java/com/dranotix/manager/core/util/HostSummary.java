/*
 * Counts computers by status light in four counters. Code in this package builds an empty summary
 * and adds one to a counter per computer, or passes known counts to the second constructor;
 * getTotal sums the four counters.
 */
package com.dranotix.manager.core.util;

/**
 * How many computers show each status light: red (critical), orange (warning), green (managed,
 * online) and the others (unmanaged: grey, not supported or none).
 */
public class HostSummary {

    private int criticals;
    private int warnings;
    private int onlines;
    private int unmanageds;

    public HostSummary() {
    }

    public HostSummary(int criticals, int warnings, int onlines, int unmanageds) {
        this.criticals = criticals;
        this.warnings = warnings;
        this.onlines = onlines;
        this.unmanageds = unmanageds;
    }

    public int getCriticals() {
        return criticals;
    }

    public int getWarnings() {
        return warnings;
    }

    public int getOnlines() {
        return onlines;
    }

    public int getUnmanageds() {
        return unmanageds;
    }

    /**
     * The total is summed on each call, so it always matches the counters; for example, 2
     * critical, 1 warning, 5 online and 0 unmanaged give 8.
     */
    public int getTotal() {
        return criticals + warnings + onlines + unmanageds;
    }

    /**
     * The add methods are package-private, so only code in this package can change the counts
     * after construction.
     */
    void addCritical() {
        criticals++;
    }

    void addWarning() {
        warnings++;
    }

    void addOnline() {
        onlines++;
    }

    void addUnmanaged() {
        unmanageds++;
    }

    @Override
    public String toString() {
        return "critical " + criticals + ", warning " + warnings + ", online " + onlines + ", unmanaged " + unmanageds;
    }
}
