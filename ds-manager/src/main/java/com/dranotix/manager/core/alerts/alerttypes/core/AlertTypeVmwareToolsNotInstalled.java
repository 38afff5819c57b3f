package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * A virtual machine protected by an appliance does not run VMware Tools.
 */
public class AlertTypeVmwareToolsNotInstalled extends AlertTypeCore {

    public AlertTypeVmwareToolsNotInstalled() {
        super("all.alertTypes.vmwareToolsNotInstalled", Severity.WARNING, false);
    }
}
