package com.pelsavio.ds.api.base.policy.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Integrity Monitoring settings at policy level.
 */
@ApiModel(description = "Policy-level configuration for the Integrity Monitoring module. " +
        "Null for tenants for whom Integrity Monitoring is hidden.")
public class IntegrityMonitoringPolicyExtension extends PolicyExtension {
    /**
     * The numbers differ from the Firewall State enum. Here ON is 1 and REAL_TIME is 0, while
     * Firewall ON is 0. Codes cannot be passed between the two enums.
     */
    public enum State implements APIEnum {
        @JsonProperty("inherited") INHERITED (-1),
        @JsonProperty("real-time") REAL_TIME (0),
        @JsonProperty("on") ON (1),
        @JsonProperty("off") OFF (2);

        private final int value;
        private State(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        /**
         * Matches on the number, not the ordinal. An unknown value such as 3 throws
         * IllegalArgumentException. There is no string overload here, unlike the Firewall enum.
         */
        public static State forValue(int value) {
            for (State t : State.values()) {
                if (t.value == value) {
                    return t;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    /**
     * INHERITED may be sent but is not expected back in responses.
     */
    @ApiModelProperty(value = "Module state. The 'inherited' value is write-only.")
    private State state;

    private PolicyModuleStatus moduleStatus;

    /**
     * Serialized as "ruleIDs", the same JSON name the Firewall extension uses for its own rules.
     */
    @JsonProperty("ruleIDs")
    @ApiModelProperty(value = "IDs of the assigned Integrity Monitoring rules.")
    private ModuleRuleIDs integrityMonitoringRuleIDs;

    public State getState() {
        return state;
    }

    public void setState(State aState) {
        state = aState;
    }

    public IntegrityMonitoringPolicyExtension withState(State aState) {
        state = aState;

        return this;
    }

    public PolicyModuleStatus getModuleStatus() {
        return moduleStatus;
    }

    public void setModuleStatus(PolicyModuleStatus aModuleStatus) {
        moduleStatus = aModuleStatus;
    }

    public IntegrityMonitoringPolicyExtension withModuleStatus(PolicyModuleStatus aModuleStatus) {
        moduleStatus = aModuleStatus;

        return this;
    }

    public ModuleRuleIDs getIntegrityMonitoringRuleIDs() {
        return integrityMonitoringRuleIDs;
    }

    public void setIntegrityMonitoringRuleIDs(ModuleRuleIDs aIntegrityMonitoringRuleIDs) {
        integrityMonitoringRuleIDs = aIntegrityMonitoringRuleIDs;
    }

    public IntegrityMonitoringPolicyExtension withIntegrityMonitoringRuleIDs(ModuleRuleIDs aIntegrityMonitoringRuleIDs) {
        integrityMonitoringRuleIDs = aIntegrityMonitoringRuleIDs;

        return this;
    }

}
