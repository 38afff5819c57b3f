/*
 * Declares a host-linked WARNING alert type whose visibility follows the DPI module through
 * AlertTypeDPI. It does not override isDismissible, so the inherited default applies.
 */
package com.pelsavio.ds.network.alerts;

public class AlertTypeConnectionTypeIncompatibility extends AlertTypeDPI {
    @Override
    public String getKey() {
        return("all.alertTypes.connectionTypeIncompatiblity");
    }

    @Override
    public Severity getSeverity() {
        return(Severity.WARNING);
    }

    @Override
    public boolean isLinkedToHosts() {
        return(true);
    }
}
