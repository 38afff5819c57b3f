package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * An agent dropped some of its events before the manager fetched them.
 */
public class AlertTypeAgentEventsTruncated extends AlertTypeCore {

    public AlertTypeAgentEventsTruncated() {
        super("all.alertTypes.agentEventsTruncated", Severity.WARNING, true);
    }
}
