/*
 * Wraps a list of AgentVersionControl objects so Jackson writes them as one JSON array named
 * agentVersionControls.
 */
package com.pelsavio.ds.api.base.agentversioncontrol.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class AgentVersionControls extends APIArrayList<AgentVersionControl> {

    /**
     * Appends through the inherited add and returns this list, so calls can be chained.
     */
    public AgentVersionControls withAgentVersionControl(AgentVersionControl agentVersionControl) {
        add(agentVersionControl);
        return this;
    }

    @JsonProperty("agentVersionControls")
    public List<AgentVersionControl> list() {
        return objectList;
    }
}
