/*
 * Holds the Intrusion Prevention part of a policy as a Jackson and Swagger model: a module state,
 * a module status, the assigned rule IDs and the assigned application type IDs. Each field has a
 * plain getter and setter, plus a with* variant that sets the same field and returns this object
 * so values can be chained in one expression. The State enum carries both a JSON name and a
 * numeric code, and forValue turns a code back into a constant.
 */
package com.pelsavio.ds.api.base.policy.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "Policy-level configuration for the Intrusion Prevention module. Null for tenants for whom Intrusion Prevention is hidden.")
public class IntrusionPreventionPolicyExtension extends PolicyExtension {
    /**
     * Each JSON name maps to a numeric code. INHERITED (-1) may be sent but is never reported
     * back.
     */
    public static enum State implements APIEnum {
        /**
         * Codes run from -1 to 2 with INHERITED first, so each code here equals the ordinal minus
         * one. forValue compares the stored code rather than the ordinal, so reordering the
         * constants would not change the mapping.
         */
        @JsonProperty("inherited") INHERITED(-1),
        @JsonProperty("prevent") PREVENT(0),
        @JsonProperty("detect") DETECT(1),
        @JsonProperty("off") OFF(2);

        private final int value;

        private State(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Scans all four constants. An unknown code such as 3 throws IllegalArgumentException with
         * "3" as the message. Unlike the other modules, there is no string overload.
         */
        public static State forValue(int value) {
            for (State t: values()) {
                if (t.value == value) {
                    return t;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    @ApiModelProperty("Module state. The 'inherited' value is write-only.")
    private State state;

    /**
     * Has no JSON or Swagger annotation, so Jackson names it "moduleStatus" from the
     * getModuleStatus accessor.
     */
    private PolicyModuleStatus moduleStatus;
    
    /**
     * Read and written as "ruleIDs", not under the field name.
     */
    @JsonProperty("ruleIDs")
    @ApiModelProperty("IDs of the assigned Intrusion Prevention rules.")
    private ModuleRuleIDs intrusionPreventionRuleIDs;

    /**
     * Output only; any list a client sends is dropped. The setter keeps the caller's list by
     * reference.
     */
    @JsonProperty(value = "applicationTypeIDs", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "IDs of the assigned Application Types.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private List<Integer> applicationTypeIDs;
    
    /**
     * Returns the state as last set or read, which is null when the JSON left it out.
     */
    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Assigns on this same object rather than building a copy, so the returned reference is this.
     */
    public IntrusionPreventionPolicyExtension withState(State state) {
        this.state = state;
        return this;
    }

    public PolicyModuleStatus getModuleStatus() {
        return moduleStatus;
    }

    public void setModuleStatus(PolicyModuleStatus moduleStatus) {
        this.moduleStatus = moduleStatus;
    }

    public IntrusionPreventionPolicyExtension withModuleStatus(PolicyModuleStatus moduleStatus) {
        this.moduleStatus = moduleStatus;
        return this;
    }

    public ModuleRuleIDs getIntrusionPreventionRuleIDs() {
        return intrusionPreventionRuleIDs;
    }

    public void setIntrusionPreventionRuleIDs(ModuleRuleIDs intrusionPreventionRuleIDs) {
        this.intrusionPreventionRuleIDs = intrusionPreventionRuleIDs;
    }

    public IntrusionPreventionPolicyExtension withIntrusionPreventionRuleIDs(ModuleRuleIDs intrusionPreventionRuleIDs) {
        this.intrusionPreventionRuleIDs = intrusionPreventionRuleIDs;
        return this;
    }

    /**
     * Returns the stored list itself, so changes made through the returned list show up in this
     * object.
     */
    public List<Integer> getApplicationTypeIDs() {
		return applicationTypeIDs;
	}

	public void setApplicationTypeIDs(List<Integer> applicationTypeIDs) {
		this.applicationTypeIDs = applicationTypeIDs;
	}
	
	public IntrusionPreventionPolicyExtension withApplicationTypeIDs(List<Integer> applicationTypeIDs) {
        this.applicationTypeIDs = applicationTypeIDs;
        return this;
    }
}
