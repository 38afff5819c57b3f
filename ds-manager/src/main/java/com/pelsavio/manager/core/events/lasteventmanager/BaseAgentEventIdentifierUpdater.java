package com.pelsavio.manager.core.events.lasteventmanager;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Saves how far a host's events of one type were fetched, so the next fetch continues from there.
 * Subclasses write the identifier where their module keeps it.
 */
public abstract class BaseAgentEventIdentifierUpdater {
    private static final Log log = LogFactory.getLog(BaseAgentEventIdentifierUpdater.class);

    /**
     * @throws IllegalArgumentException for an identifier without tenant, host or value
     */
    public void updateIdentifier(IAgentEventIdentifier agentEventId) throws SQLException {
        if (agentEventId == null || agentEventId.getTenantId() == null || agentEventId.getHostId() == null
                || agentEventId.getAgentIdentifier() == null) {
            throw new IllegalArgumentException("Incomplete agent event identifier: " + agentEventId);
        }
        updateIdentifierImpl(agentEventId);
        if (log.isDebugEnabled()) {
            log.debug("Updated last agent event identifier: " + agentEventId);
        }
    }

    protected abstract void updateIdentifierImpl(IAgentEventIdentifier agentEventId) throws SQLException;
}
