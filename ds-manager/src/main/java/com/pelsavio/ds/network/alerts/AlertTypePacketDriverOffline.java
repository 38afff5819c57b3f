package com.pelsavio.ds.network.alerts;

/**
 * Declares a host-linked CRITICAL alert type that is visible with the FW module through
 * AlertTypeFirewall. Unlike the agent-probe alerts, it leaves isDismissible at the inherited
 * default.
 */
public class AlertTypePacketDriverOffline extends AlertTypeFirewall {
    @Override
    public String getKey() {
        return("all.alertTypes.packetDriverOffline");
    }

    @Override
    public Severity getSeverity() {
        return(Severity.CRITICAL);
    }

    @Override
    public boolean isLinkedToHosts() {
        return(true);
    }
}
