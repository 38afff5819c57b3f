/*
 * Declares a host-linked WARNING alert type that extends AlertTypeNetwork directly. It therefore
 * keeps the inherited rule: it is visible when either the FW or the DPI module is visible.
 */
package com.pelsavio.ds.network.alerts;

public class AlertTypeGlobalDetectModeIncompatibility extends AlertTypeNetwork {
    @Override
    public String getKey() {
        return("all.alertTypes.globalDetectModeIncompatiblity");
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
