package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * An agent is newer than the manager supports.
 */
public class AlertTypeAgentUpversionIncompatibility extends AlertTypeCore {

    public AlertTypeAgentUpversionIncompatibility() {
        super("all.alertTypes.agentUpversionIncompatibility", Severity.WARNING, false);
    }
}
