package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * More than one appliance is activated on one hypervisor.
 */
public class AlertTypeMultipleActivatedAppliances extends AlertTypeCore {

    public AlertTypeMultipleActivatedAppliances() {
        super("all.alertTypes.multipleActivatedAppliances", Severity.WARNING, false);
    }
}
