/*
 * Holds the computer-level settings for the Scanner module (SAP integration): a module state and a
 * module status. The nested State enum maps JSON strings to integer codes and back, from an int
 * code or a true/false string. Each field has a getter, a setter and a chaining with method.
 */
package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Computer-level configuration for the Scanner module (SAP integration). Null for tenants for whom SAP is hidden.")
public class SAPComputerExtension extends ComputerExtension {
    /**
     * Codes are inherited -1, on 0 and off 2, with no constant for 1.
     */
    public static enum State implements APIEnum {
        @JsonProperty("inherited") INHERITED(-1),
        @JsonProperty("on") ON(0),
        @JsonProperty("off") OFF(2);

        private final int value;

        private State(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
        /**
         * Linear search over values(). For example, forValue(0) returns ON, while forValue(1)
         * throws IllegalArgumentException with the message "1".
         */
        public static State forValue(int value) {
            for (State t: values()) {
                if (t.value == value) {
                    return t;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
        // Maps "true" to ON and any other string to OFF.
        public static State forValue(String string) {
            // Case-insensitive, and null gives OFF, so INHERITED can never come from a string.
            return Boolean.parseBoolean(string) ? ON : OFF;
        }
    }

    @ApiModelProperty("Module state. The 'inherited' value is write-only.")
    private State state;

    private ComputerModuleStatus moduleStatus;

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public SAPComputerExtension withState(State state) {
        this.state = state;
        return this;
    }

    public ComputerModuleStatus getModuleStatus() {
        return moduleStatus;
    }

    public void setModuleStatus(ComputerModuleStatus moduleStatus) {
        this.moduleStatus = moduleStatus;
    }

    public SAPComputerExtension withModuleStatus(ComputerModuleStatus moduleStatus) {
        this.moduleStatus = moduleStatus;
        return this;
    }
}
