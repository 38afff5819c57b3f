/*
 * Records an agent event identifier as the last packet log fetch date for the event's host and
 * tenant, passing it on to NetworkHostPeer.
 */
package com.pelsavio.ds.network.db;

import com.pelsavio.manager.core.events.lasteventmanager.BaseAgentEventIdentifierUpdater;
import com.pelsavio.manager.core.events.lasteventmanager.IAgentEventIdentifier;

import java.sql.SQLException;
import java.util.Date;

public class PacketLogAgentEventIdentifierUpdater extends BaseAgentEventIdentifierUpdater {
    /**
     * The cast needs the identifier to be a Date; any other type throws ClassCastException before
     * the host is updated.
     */
    @Override
    protected void updateIdentifierImpl(IAgentEventIdentifier agentEventId) throws SQLException {
        // agentEventId.getAgentIdentifier() should be a datetime
        NetworkHostPeer.updateLastPacketLogFetchDateForHostAndTenant((Date)agentEventId.getAgentIdentifier(), agentEventId.getHostId(), agentEventId.getTenantId());
    }
}
