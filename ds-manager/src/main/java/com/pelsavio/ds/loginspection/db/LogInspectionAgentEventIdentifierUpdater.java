/*
 * Records an agent event's identifier as the last event ID for its host and tenant by passing it
 * to LogInspectionHostPeer.
 */
package com.pelsavio.ds.loginspection.db;

import com.pelsavio.manager.core.events.lasteventmanager.BaseAgentEventIdentifierUpdater;
import com.pelsavio.manager.core.events.lasteventmanager.IAgentEventIdentifier;

import java.sql.SQLException;

public class LogInspectionAgentEventIdentifierUpdater extends BaseAgentEventIdentifierUpdater {
    protected void updateIdentifierImpl(IAgentEventIdentifier agentEventId)
            throws SQLException {

        // The identifier is cast to Long, so an identifier of any other type fails here with a
        // ClassCastException.
        LogInspectionHostPeer.updateLastEventIdForHostAndTenant((Long) agentEventId.getAgentIdentifier(), agentEventId.getHostId(), agentEventId.getTenantId());
    };
}
