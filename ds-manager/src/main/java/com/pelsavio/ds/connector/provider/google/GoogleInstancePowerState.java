package com.pelsavio.ds.connector.provider.google;

import com.pelsavio.ds.connector.common.DSMHostPowerState;

/**
 * The status of a Compute Engine instance, as the Compute API names it, with the manager power
 * state it shows as.
 */
public enum GoogleInstancePowerState {
    PROVISIONING(DSMHostPowerState.POWERSTATE_UNKNOWN),
    STAGING(DSMHostPowerState.POWERSTATE_UNKNOWN),
    RUNNING(DSMHostPowerState.POWERSTATE_ON),
    STOPPING(DSMHostPowerState.POWERSTATE_OFF),
    STOPPED(DSMHostPowerState.POWERSTATE_OFF),
    SUSPENDING(DSMHostPowerState.POWERSTATE_SUSPENDED),
    SUSPENDED(DSMHostPowerState.POWERSTATE_SUSPENDED),
    REPAIRING(DSMHostPowerState.POWERSTATE_UNKNOWN),
    TERMINATED(DSMHostPowerState.POWERSTATE_OFF),
    UNKNOWN(DSMHostPowerState.POWERSTATE_UNKNOWN);

    private final DSMHostPowerState dsmPowerState;

    GoogleInstancePowerState(DSMHostPowerState dsmPowerState) {
        this.dsmPowerState = dsmPowerState;
    }

    public Integer getDSMPowerStateCode() {
        return dsmPowerState.getStateCode();
    }
}
