package com.dranotix.manager.core.util;

/**
 * How many system events of each severity (info, warning, error) a window holds.
 */
public class SystemEventSummary {

    private long infos;
    private long warnings;
    private long errors;

    public SystemEventSummary() {
    }

    public SystemEventSummary(long infos, long warnings, long errors) {
        this.infos = infos;
        this.warnings = warnings;
        this.errors = errors;
    }

    public long getInfos() {
        return infos;
    }

    public long getWarnings() {
        return warnings;
    }

    public long getErrors() {
        return errors;
    }

    public long getTotal() {
        return infos + warnings + errors;
    }

    /** Counts events of a severity: 0 info, 1 warning, 2 (or more) error. */
    void add(int severity, long count) {
        if (severity <= 0) {
            infos += count;
        } else if (severity == 1) {
            warnings += count;
        } else {
            errors += count;
        }
    }
}
