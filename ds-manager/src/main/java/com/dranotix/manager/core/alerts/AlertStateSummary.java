package com.dranotix.manager.core.alerts;

import com.dranotix.manager.core.db.Alert2;

import java.util.List;

/**
 * The newest open alerts a user sees, with how many are open of each severity.
 */
public class AlertStateSummary {

    private final List<Alert2> allAlerts;
    private final int totalCriticalCount;
    private final int totalWarningCount;

    public AlertStateSummary(List<Alert2> allAlerts, int totalCriticalCount, int totalWarningCount) {
        this.allAlerts = allAlerts;
        this.totalCriticalCount = totalCriticalCount;
        this.totalWarningCount = totalWarningCount;
    }

    /**
     * The newest open alerts, critical ones first.
     */
    public List<Alert2> getAllAlerts() {
        return allAlerts;
    }

    public int getTotalCriticalCount() {
        return totalCriticalCount;
    }

    public int getTotalWarningCount() {
        return totalWarningCount;
    }
}
