/*
 * Holds a computer's agent and appliance status as a data object annotated for Jackson and
 * Swagger. Each side pairs a Computer.Status with a String array of messages. Every field has a
 * plain getter, a setter and a fluent with-method that sets the field on this same instance and
 * returns it, so calls can be chained. All four fields are marked read-only, so Jackson writes
 * them out but ignores them when it reads a request body.
 */
package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Jackson uses the root name only when the mapper is set to wrap root values.
 */
@JsonRootName("computerStatus")
@ApiModel(description = "Computer status details.")
public class ComputerStatus {
    /**
     * The status and its paired message array are separate fields, and nothing here checks that
     * they agree.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(
            value = "Agent status." ,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Computer.Status agentStatus;

    /**
     * The setter keeps the caller's array reference and the getter returns that same array, so
     * changing the array later changes this object too.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(
            value = "Agent status messages." ,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String[] agentStatusMessages;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(
            value = "Appliance status." ,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Computer.Status applianceStatus;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(
            value = "Appliance status messages." ,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String[] applianceStatusMessages;

    public Computer.Status getAgentStatus() {
        return agentStatus;
    }

    public void setAgentStatus(Computer.Status aAgentStatus) {
        agentStatus = aAgentStatus;
    }

    /**
     * Changes this instance rather than building a copy, so every holder of a shared
     * ComputerStatus sees the new value.
     */
    public ComputerStatus withAgentStatus(Computer.Status aAgentStatus) {
        agentStatus = aAgentStatus;

        return this;
    }

    public String[] getAgentStatusMessages() {
        return agentStatusMessages;
    }

    public void setAgentStatusMessages(String[] aAgentStatusMessages) {
        agentStatusMessages = aAgentStatusMessages;
    }

    public ComputerStatus withAgentStatusMessages(String[] aAgentStatusMessages) {
        agentStatusMessages = aAgentStatusMessages;

        return this;
    }

    public Computer.Status getApplianceStatus() {
        return applianceStatus;
    }

    public void setApplianceStatus(Computer.Status aApplianceStatus) {
        applianceStatus = aApplianceStatus;
    }

    public ComputerStatus withApplianceStatus(Computer.Status aApplianceStatus) {
        applianceStatus = aApplianceStatus;

        return this;
    }

    public String[] getApplianceStatusMessages() {
        return applianceStatusMessages;
    }

    public void setApplianceStatusMessages(String[] aApplianceStatusMessages) {
        applianceStatusMessages = aApplianceStatusMessages;
    }

    public ComputerStatus withApplianceStatusMessages(String[] aApplianceStatusMessages) {
        applianceStatusMessages = aApplianceStatusMessages;

        return this;
    }
}
