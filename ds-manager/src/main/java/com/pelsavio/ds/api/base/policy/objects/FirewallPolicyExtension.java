package com.pelsavio.ds.api.base.policy.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;
import com.pelsavio.ds.api.base.statefulconfiguration.objects.StatefulConfigurationAssignments;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Firewall settings at policy level. Only moduleStatus, the state and the IDs live here.
 */
@ApiModel(description = "Policy-level configuration for the Firewall module. Null for tenants for whom Firewall is hidden.")
public class FirewallPolicyExtension extends PolicyExtension {
    /**
     * JSON uses the string names, and code uses the numbers. INHERITED is -1, ON is 0 and OFF is
     * 2, so 1 maps to nothing. forValue matches on these numbers, not the ordinal, so reordering
     * constants is harmless but changing a number is not.
     */
    public enum State implements APIEnum {
        @JsonProperty("inherited") INHERITED (-1),
        @JsonProperty("on") ON (0),
        @JsonProperty("off") OFF (2);

        private final int value;
        private State(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        /**
         * Linear search over the three constants. An unknown number such as 1 throws
         * IllegalArgumentException with the number as its message.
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
         * Boolean.parseBoolean is true only for "true", ignoring case, which yields ON. Anything
         * else, including null, "on" or "1", yields OFF. This overload never yields INHERITED.
         */
        public static State forValue(String string) {
            return (Boolean.parseBoolean(string) ? State.ON : State.OFF);
        }
    }

    /**
     * INHERITED may be sent but is not expected back in responses.
     */
    @ApiModelProperty(value = "Module state. The 'inherited' value is write-only.")
    private State state;

    /**
     * Has no access restriction, so Jackson reads and writes it both ways.
     */
    private PolicyModuleStatus moduleStatus;

    @ApiModelProperty(value = "ID of the Global Stateful Configuration.")
    private Integer globalStatefulConfigurationID;

    @ApiModelProperty(value = "IDs of the interface-specific Stateful Configuration assignments.")
    private StatefulConfigurationAssignments statefulConfigurationAssignments;

    /**
     * Serialized as "ruleIDs", not "firewallRuleIDs".
     */
    @JsonProperty("ruleIDs")
    @ApiModelProperty(value = "IDs of the assigned firewall rules.")
    private ModuleRuleIDs firewallRuleIDs;

    public State getState() {
        return state;
    }

    public void setState(State aState) {
        state = aState;
    }

    public FirewallPolicyExtension withState(State aState) {
        state = aState;

        return this;
    }

    public PolicyModuleStatus getModuleStatus() {
        return moduleStatus;
    }

    public void setModuleStatus(PolicyModuleStatus aModuleStatus) {
        moduleStatus = aModuleStatus;
    }

    public FirewallPolicyExtension withModuleStatus(PolicyModuleStatus aModuleStatus) {
        moduleStatus = aModuleStatus;

        return this;
    }

    public Integer getGlobalStatefulConfigurationID() {
        return globalStatefulConfigurationID;
    }

    public void setGlobalStatefulConfigurationID(Integer aGlobalStatefulConfigurationID) {
        globalStatefulConfigurationID = aGlobalStatefulConfigurationID;
    }

    public FirewallPolicyExtension withGlobalStatefulConfigurationID(Integer aGlobalStatefulConfigurationID) {
        globalStatefulConfigurationID = aGlobalStatefulConfigurationID;

        return this;
    }

    public StatefulConfigurationAssignments getStatefulConfigurationAssignments() {
        return statefulConfigurationAssignments;
    }

    public void setStatefulConfigurationAssignments(StatefulConfigurationAssignments aStatefulConfigurationAssignments) {
        statefulConfigurationAssignments = aStatefulConfigurationAssignments;
    }

    public FirewallPolicyExtension withStatefulConfigurationAssignments(StatefulConfigurationAssignments aStatefulConfigurationAssignments) {
        statefulConfigurationAssignments = aStatefulConfigurationAssignments;

        return this;
    }

    public ModuleRuleIDs getFirewallRuleIDs() {
        return firewallRuleIDs;
    }

    public void setFirewallRuleIDs(ModuleRuleIDs aFirewallRuleIDs) {
        firewallRuleIDs = aFirewallRuleIDs;
    }

    public FirewallPolicyExtension withFirewallRuleIDs(ModuleRuleIDs aFirewallRuleIDs) {
        firewallRuleIDs = aFirewallRuleIDs;

        return this;
    }

}
