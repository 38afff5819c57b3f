package com.pelsavio.ds.network.alerts;

public class AlertTypePayloadDriverOffline extends AlertTypeDPI {
    @Override
    public String getKey() {
        return("all.alertTypes.payloadDriverOffline");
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
