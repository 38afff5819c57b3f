/*
 * Records the latest event identifier for a host and tenant through IntegrityHostPeer when an
 * integrity agent event arrives.
 */
package com.pelsavio.ds.integrity.db;

import com.pelsavio.manager.core.events.lasteventmanager.BaseAgentEventIdentifierUpdater;
import com.pelsavio.manager.core.events.lasteventmanager.IAgentEventIdentifier;

import java.sql.SQLException;

public class IntegrityAgentEventIdentifierUpdater extends BaseAgentEventIdentifierUpdater {

    /**
     * @throws SQLException 
     * @see com.pelsavio.manager.core.events.lasteventmanager.BaseAgentEventIdentifierUpdater#updateIdentifierImpl(com.pelsavio.manager.core.events.lasteventmanager.IAgentEventIdentifier)
     */
    protected void updateIdentifierImpl(IAgentEventIdentifier agentEventId) throws SQLException {
        // The agent identifier must be a Long; any other type fails this cast with a
        // ClassCastException before the update runs.
        IntegrityHostPeer.updateLastEventIdForHostAndTenant((Long) agentEventId.getAgentIdentifier(), agentEventId.getHostId(), agentEventId.getTenantId());
    }

}
