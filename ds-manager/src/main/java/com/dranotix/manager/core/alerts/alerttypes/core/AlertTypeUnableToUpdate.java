package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * The security configuration could not be sent to the agent of a computer.
 */
public class AlertTypeUnableToUpdate extends AlertTypeCore {

    public AlertTypeUnableToUpdate() {
        super("all.alertTypes.unableToUpdate", Severity.CRITICAL, true);
    }
}
