package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * An agent cannot reach the file reputation service it uses.
 */
public class AlertTypeCensusGFRServerDisconnected extends AlertTypeCore {

    public AlertTypeCensusGFRServerDisconnected() {
        super("all.alertTypes.censusGFRServerDisconnected", Severity.WARNING, false);
    }
}
