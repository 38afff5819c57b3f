/*
 * Host power states, each with a fixed integer code from 0 for unknown to 3 for suspended, read
 * through getStateCode.
 */
package com.pelsavio.ds.connector.common;

/**
 * This enum defines host power states.
 */
public enum DSMHostPowerState {
    POWERSTATE_UNKNOWN(0), POWERSTATE_OFF(1), POWERSTATE_ON(2), POWERSTATE_SUSPENDED(3);

    private final Integer stateCode;

    private DSMHostPowerState(int stateCode) {
        this.stateCode = stateCode;
    }

    public Integer getStateCode() {
        return stateCode;
    }

}
