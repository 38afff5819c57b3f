package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * The clock of an agent's computer is too far from the manager's.
 */
public class AlertTypeAgentClockChange extends AlertTypeCore {

    public AlertTypeAgentClockChange() {
        super("all.alertTypes.agentClockChange", Severity.WARNING, true);
    }
}
