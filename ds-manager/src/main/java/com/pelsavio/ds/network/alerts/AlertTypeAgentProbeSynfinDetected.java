/*
 * Describes a dismissible, host-linked WARNING alert type under the key
 * all.alertTypes.agentProbeSynFinDetected. It is visible only when the FW module is visible,
 * through AlertTypeFirewall.
 */
package com.pelsavio.ds.network.alerts;

public class AlertTypeAgentProbeSynfinDetected extends AlertTypeFirewall {
    @Override
    public String getKey() {
        return("all.alertTypes.agentProbeSynFinDetected");
    }

    @Override
    public Severity getSeverity() {
        return(Severity.WARNING);
    }

    @Override
    public boolean isDismissible() {
        return(true);
    }

    @Override
    public boolean isLinkedToHosts() {
        return(true);
    }

    /**
     * Its no-disable warning uses the same scan message key as the other four agent-probe alert
     * types.
     */
    @Override
    public String getNoDisableInfoWarningResourceKey() {
        return("all.alertTypes.disableInfoMessage.scan");
    }
}
