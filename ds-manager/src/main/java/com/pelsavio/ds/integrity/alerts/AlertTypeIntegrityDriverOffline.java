/*
 * A critical, host-linked alert type that defines only its key and severity and registers no
 * extension points of its own.
 */
package com.pelsavio.ds.integrity.alerts;

import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;

public class AlertTypeIntegrityDriverOffline extends AlertTypeIntegrity {

    public String getKey() {
        return "all.alertTypes.integrityDriverOffline";
    }

    public AbstractAlertType.Severity getSeverity() {
        return AbstractAlertType.Severity.CRITICAL;
    }

    public boolean isLinkedToHosts() {
        return true;
    }
}
