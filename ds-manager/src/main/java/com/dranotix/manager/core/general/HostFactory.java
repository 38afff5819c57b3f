package com.dranotix.manager.core.general;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.hostobjects.AgentState;
import com.dranotix.manager.core.hostobjects.AgentStates;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;

/**
 * Creates a computer that was added by its host name (the new computer wizard), set up from what
 * its agent answered.
 */
public class HostFactory
{
    private String hostname;
    private Integer hostGroupID;
    private Integer securityProfileID;
    private Integer relayListID;
    private AgentState agentState = AgentStates.NO_AGENT_STATE;

    public void setHostname(String hostname)
    {
        this.hostname = hostname;
    }

    public void setHostGroupID(Integer hostGroupID)
    {
        this.hostGroupID = hostGroupID;
    }

    public void setSecurityProfileID(Integer securityProfileID)
    {
        this.securityProfileID = securityProfileID;
    }

    public void setRelayListID(Integer relayListID)
    {
        this.relayListID = relayListID;
    }

    /**
     * The agent state the wizard found (an AgentStates code); -1 when the agent was not asked,
     * which is taken as no agent.
     */
    public void setPropertiesBasedOnAgentState(int agentStateCode)
    {
        this.agentState = agentStateCode < 0 ? AgentStates.NO_AGENT_STATE
                : AgentStates.getInstance().getSpecificObject(agentStateCode);
    }

    /**
     * Saves the new computer in the transaction. A computer found with an agent waiting for
     * activation keeps that state, so that the activation picks it up; any other is added as
     * unmanaged.
     */
    public Host createHost(TNTransaction transaction) throws SQLException, ValidationException
    {
        if (hostname == null || hostname.trim().isEmpty())
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.hostnameRequired"));
        }
        Host host = new Host();
        host.setHostname(hostname.trim());
        host.setHostGroupID(hostGroupID);
        host.setSecurityProfileID(securityProfileID);
        host.setRelayListID(relayListID);
        host.setAgentStateCode((AgentStates.INSTALLED_STATE.equals(agentState) ? agentState : AgentStates.NO_AGENT_STATE).getCode());
        host.validate();
        host.save(transaction);
        host.auditCreated(transaction);
        return host;
    }
}
