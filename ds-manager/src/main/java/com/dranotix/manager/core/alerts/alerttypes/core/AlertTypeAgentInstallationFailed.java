package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * The installation of an agent failed.
 */
public class AlertTypeAgentInstallationFailed extends AlertTypeCore {

    public AlertTypeAgentInstallationFailed() {
        super("all.alertTypes.agentInstallationFailed", Severity.CRITICAL, true);
    }
}
