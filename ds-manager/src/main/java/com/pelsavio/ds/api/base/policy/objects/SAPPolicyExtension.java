/*
 * Models the SAP module's policy-level configuration: a three-way state and a nested status
 * object. State converts between JSON names, Java constants and integer codes, with one lookup by
 * code and one from a boolean-like string. The class extends the empty PolicyExtension and exposes
 * getters, setters and chaining with-methods that store values unchecked.
 */
package com.pelsavio.ds.api.base.policy.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Policy-level configuration for the SAP module")
public class SAPPolicyExtension extends PolicyExtension {

    /**
     * Codes are -1, 0 and 2, so no constant uses 1; JSON names are inherited, on and off.
     */
    public enum State implements APIEnum {
        @JsonProperty("inherited") INHERITED(-1),
        @JsonProperty("on") ON(0),
        @JsonProperty("off") OFF(2);

        private final int value;

        State(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * forValue(2) returns OFF and forValue(-1) returns INHERITED, while forValue(1) throws
         * IllegalArgumentException with message 1 because no constant holds that code.
         */
        public static State forValue(int value) {
            for (State t : State.values()) {
                if (t.value == value) {
                    return t;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }

        /**
         * Yields only ON or OFF, never INHERITED: Boolean.parseBoolean accepts true in any letter
         * case, so "TRUE" gives ON, while "yes", "1" and null all give OFF.
         */
        public static State forValue(String string) {
            return Boolean.parseBoolean(string) ? ON : OFF;
        }
    }

    @ApiModelProperty(value = "Module state. The 'inherited' value is write-only.")
    private State state;

    /**
     * Has no access rule of its own, so Jackson reads and writes it; the two fields inside
     * PolicyModuleStatus are read-only in their own class.
     */
    private PolicyModuleStatus moduleStatus;

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public SAPPolicyExtension withState(State state) {
        this.state = state;
        return this;
    }

    public PolicyModuleStatus getModuleStatus() {
        return moduleStatus;
    }

    public void setModuleStatus(PolicyModuleStatus moduleStatus) {
        this.moduleStatus = moduleStatus;
    }

    public SAPPolicyExtension withModuleStatus(PolicyModuleStatus moduleStatus) {
        this.moduleStatus = moduleStatus;
        return this;
    }
}
