package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Computer-level configuration for the Activity Monitoring module. Null for tenants for whom Activity Monitoring is hidden.")
public class ActivityMonitoringComputerExtension extends ComputerExtension {
    
    @ApiModelProperty("Module state. The 'inherited' value is write-only.")
    private State state;
    private ComputerModuleStatus moduleStatus;
    
    public enum State implements APIEnum {

        /**
         * Inherits the setting from the policy assigned to a computer.
         * <p>
         * Note that this value is write-only. Once the computer has been 
         * configured, then the computer will be set to either {@code ON} or 
         * {@code OFF}, which is the actual (resolved) value associated with 
         * the current policy assignment.
         * </p>
         */
        @JsonProperty("inherited")
        INHERITED(-1),

        /**
         * Sets this component to On.
         */
        @JsonProperty("on")
        ON(0),

        /**
         * Sets this component to Off.
         */
        @JsonProperty("off")
        OFF(2);

        private final int value;

        private State(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * This is a linear scan over three constants, returning the one whose code matches.
         */
        public static State forValue(int value) {
            for (State t : State.values()) {
                if (t.value == value) {
                    return t;
                }
            }

            // The message is only the rejected number, for example "1".
            throw new IllegalArgumentException(String.valueOf(value));
        }

        /**
         * Only "true" in any letter case gives ON. "yes", "1", an empty string and null all give
         * OFF, and this overload never returns INHERITED.
         */
        public static ActivityMonitoringComputerExtension.State forValue(String string) {
            return Boolean.parseBoolean(string) ? ON : OFF;
        }
    }
    
    /**
     * This is null until set. Per the enum's note, INHERITED is only written; a configured
     * computer reports ON or OFF.
     */
    public ActivityMonitoringComputerExtension.State getState() {
        return state;
    }

    public void setState(ActivityMonitoringComputerExtension.State state) {
        this.state = state;
    }

    public ActivityMonitoringComputerExtension withState(ActivityMonitoringComputerExtension.State state) {
        this.state = state;
        return this;
    }

    public ComputerModuleStatus getModuleStatus() {
        return moduleStatus;
    }

    public void setModuleStatus(ComputerModuleStatus moduleStatus) {
        this.moduleStatus = moduleStatus;
    }

    public ActivityMonitoringComputerExtension withModuleStatus(
            ComputerModuleStatus moduleStatus) {
        this.moduleStatus = moduleStatus;
        return this;
    }
}
