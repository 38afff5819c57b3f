package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * A computer being moved to another manager is not protected.
 */
public class AlertTypeMoveUnprotected extends AlertTypeCore {

    public AlertTypeMoveUnprotected() {
        super("all.alertTypes.moveUnprotected", Severity.CRITICAL, true);
    }
}
