package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * The computer of an agent is short of disk space.
 */
public class AlertTypeAgentInsufficientDiskSpace extends AlertTypeCore {

    public AlertTypeAgentInsufficientDiskSpace() {
        super("all.alertTypes.agentInsufficientDiskSpace", Severity.WARNING, true);
    }
}
