package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * Two computers of the manager are the same machine.
 */
public class AlertTypeDuplicateHostError extends AlertTypeCore {

    public AlertTypeDuplicateHostError() {
        super("all.alertTypes.duplicateHostError", Severity.WARNING, true);
    }
}
