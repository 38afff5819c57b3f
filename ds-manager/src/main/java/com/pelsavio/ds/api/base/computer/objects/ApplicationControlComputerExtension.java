/*
 * Request and response body for a computer's Application Control settings, read and filled by
 * ComputerApplicationControlAPI. A null field means "not given", and the save path then leaves the
 * host's value unchanged. The state crosses to the stored integer through getValue and comes back
 * through forValue. Module status is filled only when converting for a response.
 */
package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Computer-level configuration for the Application Control module. Null for tenants for whom Application Control is hidden.")
public class ApplicationControlComputerExtension extends ComputerExtension {

    /**
     * The stored Application Control state: -1 inherits it, 0 is on and 2 is off.
     */
    public enum State implements APIEnum {
        /**
         * The JsonProperty names are the lowercase strings used on the wire.
         */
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
         * A linear scan over the three constants. An unlisted code, such as 1, throws
         * IllegalArgumentException whose message is just that number.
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

    /**
     * Null leaves the host's lockdown setting unchanged.
     */
    @ApiModelProperty(value = "If true, software that is not in the inventory or the ruleset is blocked (lockdown).")
    private Boolean blockUnrecognized;

    /**
     * A request's 0 is saved as no ruleset. A response carries the host's stored ID as it is.
     */
    @ApiModelProperty(value = "ID of the shared ruleset in use; 0 for the local inventory.")
    private Long rulesetID;

    /**
     * Set only by convert; save does not read it.
     */
    private ComputerModuleStatus moduleStatus;

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public ApplicationControlComputerExtension withState(State state) {
        this.state = state;
        return this;
    }

    public Boolean getBlockUnrecognized() {
        return blockUnrecognized;
    }

    public void setBlockUnrecognized(Boolean blockUnrecognized) {
        this.blockUnrecognized = blockUnrecognized;
    }

    public ApplicationControlComputerExtension withBlockUnrecognized(Boolean blockUnrecognized) {
        this.blockUnrecognized = blockUnrecognized;
        return this;
    }

    public Long getRulesetID() {
        return rulesetID;
    }

    public void setRulesetID(Long rulesetID) {
        this.rulesetID = rulesetID;
    }

    public ApplicationControlComputerExtension withRulesetID(Long rulesetID) {
        this.rulesetID = rulesetID;
        return this;
    }

    public ComputerModuleStatus getModuleStatus() {
        return moduleStatus;
    }

    public void setModuleStatus(ComputerModuleStatus moduleStatus) {
        this.moduleStatus = moduleStatus;
    }

    public ApplicationControlComputerExtension withModuleStatus(ComputerModuleStatus moduleStatus) {
        this.moduleStatus = moduleStatus;
        return this;
    }
}
