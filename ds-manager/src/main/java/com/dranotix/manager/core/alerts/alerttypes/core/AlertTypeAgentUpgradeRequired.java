package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * An agent is too old for the manager and must be upgraded.
 */
public class AlertTypeAgentUpgradeRequired extends AlertTypeCore {

    public AlertTypeAgentUpgradeRequired() {
        super("all.alertTypes.agentUpgradeRequired", Severity.CRITICAL, false);
    }
}
