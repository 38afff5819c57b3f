package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * A computer could not be moved to another manager.
 */
public class AlertTypeMoveFailed extends AlertTypeCore {

    public AlertTypeMoveFailed() {
        super("all.alertTypes.moveFailed", Severity.CRITICAL, true);
    }
}
