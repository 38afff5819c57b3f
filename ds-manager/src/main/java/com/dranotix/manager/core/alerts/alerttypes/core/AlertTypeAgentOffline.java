package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * The manager cannot reach the agent of a computer.
 */
public class AlertTypeAgentOffline extends AlertTypeCore {

    public AlertTypeAgentOffline() {
        super("all.alertTypes.agentOffline", Severity.CRITICAL, false);
    }
}
