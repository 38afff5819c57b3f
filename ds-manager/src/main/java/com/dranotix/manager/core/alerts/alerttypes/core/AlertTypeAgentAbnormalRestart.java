/*
 * Defines an alert type by passing a resource key, WARNING severity and true to AlertTypeCore's
 * constructor.
 */
package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * An agent restarted unexpectedly.
 */
public class AlertTypeAgentAbnormalRestart extends AlertTypeCore {

    public AlertTypeAgentAbnormalRestart() {
        super("all.alertTypes.agentAbnormalRestart", Severity.WARNING, true);
    }
}
