/*
 * Carries a computer's Integrity Monitoring settings as an extension object. It holds a State enum
 * coded as integers, the module status, two read-only timestamps and the assigned rule IDs, which
 * appear in JSON as ruleIDs. The timestamps are Long wrappers in milliseconds since the epoch, so
 * null stands for no value rather than for the epoch itself. Each field has a getter, a setter and
 * a chainable with-method that changes this instance and returns it.
 */
package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Computer-level configuration for the Integrity Monitoring module. " +
        "Null for tenants for whom Integrity Monitoring is hidden.")
public class IntegrityMonitoringComputerExtension extends ComputerExtension {
    /**
     * These codes differ from the Firewall State: here 0 is REAL_TIME and ON is 1. An integer code
     * must therefore be decoded with the enum of the module it came from.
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
         * A linear scan over the four constants: 1 gives ON and 0 gives REAL_TIME. An unmatched
         * code such as 3 throws an IllegalArgumentException carrying "3". Unlike the Firewall
         * enum, there is no String overload here.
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

    @ApiModelProperty(value = "Module state. The 'inherited' value is write-only.")
    private State state;

    private ComputerModuleStatus moduleStatus;

    /**
     * Read-only to Jackson, so a value sent by a client is ignored on input. A value of 86400000
     * is one day after the epoch.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(
            value = "Timestamp of the last full scan for integrity, in milliseconds since epoch.",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long lastIntegrityScan;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(
            value = "Timestamp of the last integrity baseline, in milliseconds since epoch.",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long lastBaselineCreated;

    /**
     * The JSON key is ruleIDs, while the Java accessors keep the longer name
     * integrityMonitoringRuleIDs.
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

    public IntegrityMonitoringComputerExtension withState(State aState) {
        state = aState;

        return this;
    }

    public ComputerModuleStatus getModuleStatus() {
        return moduleStatus;
    }

    public void setModuleStatus(ComputerModuleStatus aModuleStatus) {
        moduleStatus = aModuleStatus;
    }

    public IntegrityMonitoringComputerExtension withModuleStatus(ComputerModuleStatus aModuleStatus) {
        moduleStatus = aModuleStatus;

        return this;
    }

    public Long getLastIntegrityScan() {
        return lastIntegrityScan;
    }

    public void setLastIntegrityScan(Long aLastIntegrityScan) {
        lastIntegrityScan = aLastIntegrityScan;
    }

    public IntegrityMonitoringComputerExtension withLastIntegrityScan(Long aLastIntegrityScan) {
        lastIntegrityScan = aLastIntegrityScan;

        return this;
    }

    public Long getLastBaselineCreated() {
        return lastBaselineCreated;
    }

    public void setLastBaselineCreated(Long aLastBaselineCreated) {
        lastBaselineCreated = aLastBaselineCreated;
    }

    public IntegrityMonitoringComputerExtension withLastBaselineCreated(Long aLastBaselineCreated) {
        lastBaselineCreated = aLastBaselineCreated;

        return this;
    }

    public ModuleRuleIDs getIntegrityMonitoringRuleIDs() {
        return integrityMonitoringRuleIDs;
    }

    public void setIntegrityMonitoringRuleIDs(ModuleRuleIDs aIntegrityMonitoringRuleIDs) {
        integrityMonitoringRuleIDs = aIntegrityMonitoringRuleIDs;
    }

    /**
     * Stores the given ModuleRuleIDs reference as it is. Null clears the assignment.
     */
    public IntegrityMonitoringComputerExtension withIntegrityMonitoringRuleIDs(ModuleRuleIDs aIntegrityMonitoringRuleIDs) {
        integrityMonitoringRuleIDs = aIntegrityMonitoringRuleIDs;

        return this;
    }

}
