package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * The driver of an appliance's hypervisor is not one the appliance supports.
 */
public class AlertTypeApplianceFastpathDriverIncompatibility extends AlertTypeCore {

    public AlertTypeApplianceFastpathDriverIncompatibility() {
        super("all.alertTypes.applianceFastpathDriverIncompatibility", Severity.CRITICAL, false);
    }
}
