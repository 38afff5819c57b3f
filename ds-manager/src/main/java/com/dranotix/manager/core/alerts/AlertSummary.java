package com.dranotix.manager.core.alerts;

/**
 * How many alerts of each severity were open in a period.
 */
public class AlertSummary {

    private final int criticals;
    private final int warnings;

    public AlertSummary(int criticals, int warnings) {
        this.criticals = criticals;
        this.warnings = warnings;
    }

    public int getCriticals() {
        return criticals;
    }

    public int getWarnings() {
        return warnings;
    }
}
