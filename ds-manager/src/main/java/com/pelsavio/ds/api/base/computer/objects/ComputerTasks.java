/*
 * Carries two read-only lists of task strings, one for the agent and one for the appliance. Each
 * has a getter, a setter and a chainable with-method that sets the field on this instance and
 * returns it.
 */
package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName("computerTasks")
@ApiModel(description = "Computer task details.")
public class ComputerTasks {
    /**
     * Read-only to Jackson: it is written on output and ignored on input, so a client cannot set
     * tasks through a request body.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(
            value = "Agent tasks. Searchable as String." ,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String[] agentTasks;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(
            value = "Appliance tasks. Searchable as String." ,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String[] applianceTasks;

    public String[] getAgentTasks() {
        return agentTasks;
    }

    public void setAgentTasks(String[] aAgentTasks) {
        agentTasks = aAgentTasks;
    }

    public ComputerTasks withAgentTasks(String[] aAgentTasks) {
        agentTasks = aAgentTasks;

        return this;
    }

    public String[] getApplianceTasks() {
        return applianceTasks;
    }

    public void setApplianceTasks(String[] aApplianceTasks) {
        applianceTasks = aApplianceTasks;
    }

    /**
     * Stores the caller's array as it is. Passing null is accepted and clears the list.
     */
    public ComputerTasks withApplianceTasks(String[] aApplianceTasks) {
        applianceTasks = aApplianceTasks;

        return this;
    }
}
