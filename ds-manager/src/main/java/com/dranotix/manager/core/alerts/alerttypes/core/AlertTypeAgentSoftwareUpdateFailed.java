package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * The upgrade of an agent's software failed.
 */
public class AlertTypeAgentSoftwareUpdateFailed extends AlertTypeCore {

    public AlertTypeAgentSoftwareUpdateFailed() {
        super("all.alertTypes.agentSoftwareUpdateFailed", Severity.CRITICAL, true);
    }
}
