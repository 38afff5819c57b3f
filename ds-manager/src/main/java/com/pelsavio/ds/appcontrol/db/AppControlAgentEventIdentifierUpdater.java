/*
 * Stores the JSON event token carried by an AppControl agent event identifier against that event's
 * host and tenant, through HostPeer.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.manager.core.db.HostPeer;
import com.pelsavio.manager.core.events.JsonTokenBatchId;
import com.pelsavio.manager.core.events.lasteventmanager.BaseAgentEventIdentifierUpdater;
import com.pelsavio.manager.core.events.lasteventmanager.IAgentEventIdentifier;

import java.sql.SQLException;

public class AppControlAgentEventIdentifierUpdater extends BaseAgentEventIdentifierUpdater {
	@Override
	protected void updateIdentifierImpl(IAgentEventIdentifier agentEventId) throws SQLException {
		// The agent identifier must be a JsonTokenBatchId; any other type fails the cast with
		// ClassCastException.
		HostPeer.updateJsonEventTokenForHostAndTenant(((JsonTokenBatchId) agentEventId.getAgentIdentifier()).getJsonToken(), agentEventId.getHostId(),
				agentEventId.getTenantId());
	}
}
