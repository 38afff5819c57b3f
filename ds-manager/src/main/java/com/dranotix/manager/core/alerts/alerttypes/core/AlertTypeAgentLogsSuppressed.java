package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * An agent suppressed some of its logs.
 */
public class AlertTypeAgentLogsSuppressed extends AlertTypeCore {

    public AlertTypeAgentLogsSuppressed() {
        super("all.alertTypes.agentLogsSuppressed", Severity.WARNING, true);
    }
}
