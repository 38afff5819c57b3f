package com.pelsavio.manager.core.events.lasteventmanager;

/**
 * For events the agent numbers: the ID of the last event fetched.
 */
public class LongAgentEventIdentifier extends AbstractAgentEventIdentifier {
    private final Long eventId;

    /**
     * @param agentIdentifier a number, or its decimal text
     */
    public LongAgentEventIdentifier(Integer tenantId, Integer hostId, Object agentIdentifier) {
        super(tenantId, hostId);
        if (agentIdentifier instanceof Number) {
            this.eventId = ((Number) agentIdentifier).longValue();
        } else if (agentIdentifier instanceof String) {
            this.eventId = Long.valueOf(((String) agentIdentifier).trim());
        } else {
            throw new IllegalArgumentException("Not an event ID: " + agentIdentifier);
        }
    }

    @Override
    public Long getAgentIdentifier() {
        return eventId;
    }

    @Override
    public boolean isAfter(IAgentEventIdentifier other) {
        return other == null || eventId > ((Long) other.getAgentIdentifier());
    }
}
