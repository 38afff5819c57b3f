/*
 * Defines a dismissible network alert type with warning severity, linked to hosts, under the key
 * all.alertTypes.agentConfigSize.
 */
package com.pelsavio.ds.network.alerts;

import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;

public class AlertTypeAgentConfigSize extends AlertTypeNetwork {

    public String getKey() {
        return "all.alertTypes.agentConfigSize";
    }

    public AbstractAlertType.Severity getSeverity() {
        return AbstractAlertType.Severity.WARNING;
    }

    public boolean isLinkedToHosts() {
        return true;
    }

    public boolean isDismissible() {
        return true;
    }
}
