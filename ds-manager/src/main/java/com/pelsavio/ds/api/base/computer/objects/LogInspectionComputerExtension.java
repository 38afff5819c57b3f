/*
 * Holds the computer-level Log Inspection settings: module state, module status and assigned rule
 * IDs. The nested State enum maps JSON strings to integer codes and back, from either an int code
 * or a true/false string. Each field has a getter, a setter and a with method that sets it and
 * returns this object for chaining.
 */
package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Computer-level configuration for the Log Inspection module. Null for tenants for whom Log Inspection is hidden.")
public class LogInspectionComputerExtension extends ComputerExtension {
    /**
     * Codes are inherited -1, on 0 and off 2. No constant uses 1, so forValue(1) throws
     * IllegalArgumentException.
     */
    public static enum State implements APIEnum {
        @JsonProperty("inherited") INHERITED(-1),
        @JsonProperty("on") ON(0),
        @JsonProperty("off") OFF(2);

        private final int value;
        
        private State(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }
        
        /**
         * Linear search over values(). For example, forValue(2) returns OFF, and forValue(7)
         * throws with the message "7".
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
            // Boolean.parseBoolean ignores case and treats null as false, so "TRUE" yields ON and
            // null yields OFF. INHERITED is never returned here.
            return Boolean.parseBoolean(string) ? ON : OFF;
        }
    }

    @ApiModelProperty("Module state. The 'inherited' value is write-only.")
    private State state;

    private ComputerModuleStatus moduleStatus;

    /**
     * Written under the JSON key "ruleIDs", the same key the Intrusion Prevention extension uses
     * for its own rules.
     */
    @JsonProperty("ruleIDs")
    @ApiModelProperty("IDs of the assigned Log Inspection rules.")
    private ModuleRuleIDs logInspectionRuleIDs;

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public LogInspectionComputerExtension withState(State state) {
        this.state = state;
        return this;
    }

    public ComputerModuleStatus getModuleStatus() {
        return moduleStatus;
    }

    public void setModuleStatus(ComputerModuleStatus moduleStatus) {
        this.moduleStatus = moduleStatus;
    }

    public LogInspectionComputerExtension withModuleStatus(ComputerModuleStatus moduleStatus) {
        this.moduleStatus = moduleStatus;
        return this;
    }

    public ModuleRuleIDs getLogInspectionRuleIDs() {
        return logInspectionRuleIDs;
    }

    public void setLogInspectionRuleIDs(ModuleRuleIDs logInspectionRuleIDs) {
        this.logInspectionRuleIDs = logInspectionRuleIDs;
    }

    public LogInspectionComputerExtension withLogInspectionRuleIDs(ModuleRuleIDs logInspectionRuleIDs) {
        this.logInspectionRuleIDs = logInspectionRuleIDs;
        return this;
    }
}
