/*
 * Describes one action an event based task performs: a Type constant, which Jackson writes as a
 * hyphenated name such as "assign-policy", and an optional integer parameter. Each Type constant
 * stores the integer code of the matching core action, and forValue turns such a code back into
 * the constant. The with* methods set a field on the same instance and return it, so calls can be
 * chained while building a request or response.
 */
package com.pelsavio.ds.api.base.eventbasedtask.objects;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName("EventBasedTaskAction")
@ApiModel(
        description = "Defines an action to perform when an event based task condition is met."
)
public class Action {

    @ApiModelProperty("Type of action taken by the event based task.")
    private Type type;

    /**
     * Boxed so it can stay null when the action takes no parameter; its meaning depends on the
     * type, and this class never checks it against the type.
     */
    @ApiModelProperty("The parameter value for actions that require a parameter.\n\tactivate : activation delay in minutes\n\tassign-policy : ID of the policy to assign\n\tassign-relay : ID of the relay group to assign\n\tassign-group : ID of the computer group to assign")
    private Integer parameterValue;

    public static enum Type implements com.pelsavio.ds.api.APIEnum {
        @com.fasterxml.jackson.annotation.JsonProperty("activate")
        ACTIVATE(com.dranotix.manager.core.triggers.eventbasedtasks.ComputerEventBasedTask.Action.ACTIVATION.intValue()),
        @com.fasterxml.jackson.annotation.JsonProperty("assign-policy")
        ASSIGN_POLICY(com.dranotix.manager.core.triggers.eventbasedtasks.ComputerEventBasedTask.Action.ASSIGN_SECURITYPROFILE.intValue()),
        @com.fasterxml.jackson.annotation.JsonProperty("assign-relay")
        ASSIGN_RELAY(com.dranotix.manager.core.triggers.eventbasedtasks.ComputerEventBasedTask.Action.ASSIGN_RELAYLIST.intValue()),
        @com.fasterxml.jackson.annotation.JsonProperty("assign-group")
        ASSIGN_GROUP(com.dranotix.manager.core.triggers.eventbasedtasks.ComputerEventBasedTask.Action.ASSIGN_HOSTGROUP.intValue()),
        @com.fasterxml.jackson.annotation.JsonProperty("deactivate")
        DEACTIVATE(com.dranotix.manager.core.triggers.eventbasedtasks.ComputerEventBasedTask.Action.DEACTIVATION.intValue());

        private final int value;
        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
        /**
         * Scans the constants in declaration order and returns the first whose stored code equals
         * the argument. Any code that no constant holds raises IllegalArgumentException, with the
         * number as the message.
         */
        public static Type forValue(int value) {
            for(Type t: values()) {
                if( t.value == value ) {
                    return t;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Mutates this instance rather than copying it, so a chained builder and the original
     * reference are the same object.
     */
    public Action withType(Type type) {
        this.type = type;
        return this;
    }

    public Integer getParameterValue() {
        return parameterValue;
    }

    public void setParameterValue(Integer parameterValue) {
        this.parameterValue = parameterValue;
    }

    public Action withParameterValue(Integer parameterValue) {
        this.parameterValue = parameterValue;
        return this;
    }
}
