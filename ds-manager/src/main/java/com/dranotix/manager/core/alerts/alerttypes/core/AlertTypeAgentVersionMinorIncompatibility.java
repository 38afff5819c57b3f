package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * An agent is older than the features of its configuration need.
 */
public class AlertTypeAgentVersionMinorIncompatibility extends AlertTypeCore {

    public AlertTypeAgentVersionMinorIncompatibility() {
        super("all.alertTypes.agentVersionMinorIncompatibility", Severity.WARNING, false);
    }
}
