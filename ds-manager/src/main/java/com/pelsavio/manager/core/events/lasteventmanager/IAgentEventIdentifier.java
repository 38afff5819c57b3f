package com.pelsavio.manager.core.events.lasteventmanager;

/**
 * How far the manager has fetched one host's events of one type: the agent's identifier of the
 * last event (an ID, a date or a JSON token, depending on the type).
 */
public interface IAgentEventIdentifier {

    Integer getTenantId();

    Integer getHostId();

    Object getAgentIdentifier();

    /**
     * True when this identifier is further on than other, so it should replace it.
     */
    boolean isAfter(IAgentEventIdentifier other);
}
