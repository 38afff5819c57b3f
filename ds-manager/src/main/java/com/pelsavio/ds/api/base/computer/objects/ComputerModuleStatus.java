/*
 * Holds a module's agent status and appliance status, each paired with a free-text message. The
 * four fields are independent. The plain setters and the chaining with* setters store whatever
 * they are given without checks, so a field that is never set stays null.
 */
package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The status of one module on a computer: on its agent and on the appliance that protects it.
 * Filled in only by responses.
 */
@JsonRootName("computerModuleStatus")
@ApiModel(description = "Computer Module status details.")
public class ComputerModuleStatus {

    /**
     * READ_ONLY makes Jackson write this field in output but ignore it in a request body, so a
     * client cannot set any of these four values; only server code fills them through the setters.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Agent status.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Computer.Status agentStatus;

    /**
     * Nothing ties a message to its status, so either can be set or left null without the other.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Agent status message.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String agentStatusMessage;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Appliance status.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Computer.Status applianceStatus;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Appliance status message.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String applianceStatusMessage;

    public Computer.Status getAgentStatus() {
        return agentStatus;
    }

    public void setAgentStatus(Computer.Status agentStatus) {
        this.agentStatus = agentStatus;
    }

    /**
     * Returns this, unlike setAgentStatus, so a response can be built in one chain, for example
     * new ComputerModuleStatus().withAgentStatus(s).withAgentStatusMessage(m).
     */
    public ComputerModuleStatus withAgentStatus(Computer.Status agentStatus) {
        this.agentStatus = agentStatus;
        return this;
    }

    public String getAgentStatusMessage() {
        return agentStatusMessage;
    }

    public void setAgentStatusMessage(String agentStatusMessage) {
        this.agentStatusMessage = agentStatusMessage;
    }

    public ComputerModuleStatus withAgentStatusMessage(String agentStatusMessage) {
        this.agentStatusMessage = agentStatusMessage;
        return this;
    }

    public Computer.Status getApplianceStatus() {
        return applianceStatus;
    }

    public void setApplianceStatus(Computer.Status applianceStatus) {
        this.applianceStatus = applianceStatus;
    }

    public ComputerModuleStatus withApplianceStatus(Computer.Status applianceStatus) {
        this.applianceStatus = applianceStatus;
        return this;
    }

    public String getApplianceStatusMessage() {
        return applianceStatusMessage;
    }

    public void setApplianceStatusMessage(String applianceStatusMessage) {
        this.applianceStatusMessage = applianceStatusMessage;
    }

    public ComputerModuleStatus withApplianceStatusMessage(String applianceStatusMessage) {
        this.applianceStatusMessage = applianceStatusMessage;
        return this;
    }
}
