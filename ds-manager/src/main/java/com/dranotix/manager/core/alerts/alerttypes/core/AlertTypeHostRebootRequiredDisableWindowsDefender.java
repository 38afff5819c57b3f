package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * A computer must be restarted for Windows Defender to be switched off.
 */
public class AlertTypeHostRebootRequiredDisableWindowsDefender extends AlertTypeCore {

    public AlertTypeHostRebootRequiredDisableWindowsDefender() {
        super("all.alertTypes.hostRebootRequiredDisableWindowsDefender", Severity.WARNING, false);
    }
}
