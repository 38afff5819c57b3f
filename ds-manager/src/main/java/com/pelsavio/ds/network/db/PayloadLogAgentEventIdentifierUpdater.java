/*
 * Records, for the host and tenant of an agent event identifier, the date that identifier carries
 * as the host's last payload log fetch date.
 */
package com.pelsavio.ds.network.db;

import com.pelsavio.manager.core.events.lasteventmanager.BaseAgentEventIdentifierUpdater;
import com.pelsavio.manager.core.events.lasteventmanager.IAgentEventIdentifier;

import java.sql.SQLException;
import java.util.Date;

public class PayloadLogAgentEventIdentifierUpdater extends BaseAgentEventIdentifierUpdater
{
    @Override
    protected void updateIdentifierImpl(IAgentEventIdentifier agentEventId) throws SQLException
    {
        // The agent identifier is cast to Date, so an identifier of any other type throws
        // ClassCastException.
        NetworkHostPeer.updateLastPayloadLogFetchDateForHostAndTenant((Date)agentEventId.getAgentIdentifier(), agentEventId.getHostId(), agentEventId.getTenantId());
    }
}
