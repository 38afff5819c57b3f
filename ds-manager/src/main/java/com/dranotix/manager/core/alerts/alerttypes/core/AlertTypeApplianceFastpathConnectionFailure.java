package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * An appliance cannot reach the driver of its hypervisor.
 */
public class AlertTypeApplianceFastpathConnectionFailure extends AlertTypeCore {

    public AlertTypeApplianceFastpathConnectionFailure() {
        super("all.alertTypes.applianceFastpathConnectionFailure", Severity.CRITICAL, false);
    }
}
