package com.pelsavio.manager.core.events.lasteventmanager;

import java.util.Date;

/**
 * For events fetched by time: the time of the last event fetched.
 */
public class DateAgentEventIdentifier extends AbstractAgentEventIdentifier {
    private final Date date;

    /**
     * @param agentIdentifier a Date, or a number of epoch milliseconds
     */
    public DateAgentEventIdentifier(Integer tenantId, Integer hostId, Object agentIdentifier) {
        super(tenantId, hostId);
        if (agentIdentifier instanceof Date) {
            this.date = new Date(((Date) agentIdentifier).getTime());
        } else if (agentIdentifier instanceof Number) {
            this.date = new Date(((Number) agentIdentifier).longValue());
        } else {
            throw new IllegalArgumentException("Not an event date: " + agentIdentifier);
        }
    }

    @Override
    public Date getAgentIdentifier() {
        return new Date(date.getTime());
    }

    @Override
    public boolean isAfter(IAgentEventIdentifier other) {
        return other == null || date.after((Date) other.getAgentIdentifier());
    }
}
