package com.dranotix.manager.core.hostobjects;

import com.pelsavio.ds.platform.objects.Resource;

import java.io.Serializable;

/**
 * One agent state of a computer (hosts.AgentStateCode) with its title. A state found by asking
 * an agent may also carry the agent's version and the oldest version the manager supports.
 * States are equal when their codes are.
 */
public class AgentState implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int code;
    private final Resource titleResource;
    private final String actualAgentVersion;
    private final String minimumAgentVersion;

    public AgentState(int code, Resource titleResource)
    {
        this(code, titleResource, null, null);
    }

    public AgentState(int code, Resource titleResource, String actualAgentVersion, String minimumAgentVersion)
    {
        this.code = code;
        this.titleResource = titleResource;
        this.actualAgentVersion = actualAgentVersion;
        this.minimumAgentVersion = minimumAgentVersion;
    }

    /** The same state, carrying the versions found on an agent. */
    public AgentState withAgentVersions(String actual, String minimum)
    {
        return new AgentState(code, titleResource, actual, minimum);
    }

    public int getCode()
    {
        return code;
    }

    public Resource getTitleResource()
    {
        return titleResource;
    }

    public String getActualAgentVersion()
    {
        return actualAgentVersion;
    }

    public String getMinimumAgentVersion()
    {
        return minimumAgentVersion;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof AgentState && ((AgentState) o).code == code;
    }

    @Override
    public int hashCode()
    {
        return code;
    }

    @Override
    public String toString()
    {
        return "AgentState " + code;
    }
}
