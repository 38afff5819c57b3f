package com.pelsavio.ds.api.base.policy.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Policy-level configuration for the Activity Monitoring module")
public class ActivityMonitoringPolicyExtension extends PolicyExtension {

    /**
     * JSON uses the names "inherited", "on" and "off". The int codes are -1, 0 and 2, so 1 has no
     * matching constant.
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
         * Any code other than -1, 0 or 2 throws IllegalArgumentException, with the code as its
         * message.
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
         * Only "true", ignoring case, maps to ON. Every other string, null included, maps to OFF,
         * and INHERITED cannot come from a string.
         */
        public static State forValue(String string) {
            return Boolean.parseBoolean(string) ? ON : OFF;
        }
    }

    @ApiModelProperty(value = "Module state. The 'inherited' value is write-only.")
    private State state;

    private PolicyModuleStatus moduleStatus;

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public ActivityMonitoringPolicyExtension withState(State state) {
        this.state = state;
        return this;
    }

    public PolicyModuleStatus getModuleStatus() {
        return moduleStatus;
    }

    public void setModuleStatus(PolicyModuleStatus moduleStatus) {
        this.moduleStatus = moduleStatus;
    }

    public ActivityMonitoringPolicyExtension withModuleStatus(PolicyModuleStatus moduleStatus) {
        this.moduleStatus = moduleStatus;
        return this;
    }
}
