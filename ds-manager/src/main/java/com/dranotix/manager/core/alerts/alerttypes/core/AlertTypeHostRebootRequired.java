package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * A computer must be restarted to finish an agent change.
 */
public class AlertTypeHostRebootRequired extends AlertTypeCore {

    public AlertTypeHostRebootRequired() {
        super("all.alertTypes.hostRebootRequired", Severity.WARNING, false);
    }
}
