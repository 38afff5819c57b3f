package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * The manager and an agent could not complete an exchange.
 */
public class AlertTypeAgentCommunicationsProblem extends AlertTypeCore {

    public AlertTypeAgentCommunicationsProblem() {
        super("all.alertTypes.agentCommunicationsProblem", Severity.WARNING, true);
    }
}
