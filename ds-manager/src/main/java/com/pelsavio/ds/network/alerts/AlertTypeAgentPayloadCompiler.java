/*
 * Defines a dismissible network alert type with critical severity, linked to hosts, under the key
 * all.alertTypes.agentPayloadCompiler.
 */
package com.pelsavio.ds.network.alerts;

import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;

public class AlertTypeAgentPayloadCompiler extends AlertTypeNetwork {

    public String getKey() {
        return "all.alertTypes.agentPayloadCompiler";
    }

    public AbstractAlertType.Severity getSeverity() {
        return AbstractAlertType.Severity.CRITICAL;
    }

    public boolean isLinkedToHosts() {
        return true;
    }

    public boolean isDismissible() {
        return true;
    }
}
