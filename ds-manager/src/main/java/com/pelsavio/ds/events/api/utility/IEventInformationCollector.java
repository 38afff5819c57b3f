/*
 * Splits a batch of event envelopes by tenant ID and passes each tenant's group to
 * collectPerTenant, which implementers supply. Events keep their list order within a group. Groups
 * are visited in hash-map order, not in the order tenants first appear, and an empty list makes no
 * calls.
 */
package com.pelsavio.ds.events.api.utility;

import com.pelsavio.ds.events.api.EventEnvelope;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public interface IEventInformationCollector {
    default void collect(List<EventEnvelope> events) {
        Map<Integer, List<EventEnvelope>> eventsByTenant = events.stream()
            .collect(Collectors.groupingBy(EventEnvelope::getTenantID));

        for (Map.Entry<Integer, List<EventEnvelope>> entry : eventsByTenant.entrySet()) {
            collectPerTenant(entry.getKey(), entry.getValue());
        }
    }

    void collectPerTenant(Integer tenantId, List<EventEnvelope> events);
}
