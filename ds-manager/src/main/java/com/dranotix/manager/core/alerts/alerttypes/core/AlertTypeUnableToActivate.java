package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * The agent of a computer could not be activated.
 */
public class AlertTypeUnableToActivate extends AlertTypeCore {

    public AlertTypeUnableToActivate() {
        super("all.alertTypes.unableToActivate", Severity.CRITICAL, true);
    }
}
