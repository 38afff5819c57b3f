/*
 * Stores a tenant's JSON events in the event store and then, behind a per-tenant flag, records for
 * each event type and host the furthest agent identifier among them. publishJsonLogs fills reasons
 * through EventReasonEnricher, turns each event's properties into a JSON tree in an envelope keyed
 * by its UniqueID, and stores the whole list in one call. Only after that store returns does
 * updateLastEvents build identifiers through LastEventManagerFactory and save one per type and
 * host; its failures are logged, not thrown.
 */
package com.pelsavio.manager.core.events.publish;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelsavio.ds.events.api.EventEnvelope;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.IEventStorage;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.manager.core.events.JSONEvent;
import com.pelsavio.manager.core.events.lasteventmanager.IAgentEventIdentifier;
import com.pelsavio.manager.core.events.lasteventmanager.LastEventManagerFactory;
import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Publishes events to the event store: fills their reasons, wraps each in an envelope for the
 * session's tenant and stores the batch. With the last event manager flag on, it then records per
 * host how far the stored events reach.
 */
class EventStoragePublisher implements IJsonEventPublisher {
    private static final Log log = LogFactory.getLog(EventStoragePublisher.class);
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final String UNIQUE_ID = "UniqueID";
    private static final String JSON_TOKEN = "jsonToken";

    private final IEventStorage storage;

    EventStoragePublisher(IEventStorage storage) {
        this.storage = storage;
    }

    @Override
    public void publishJsonLogs(List<? extends JSONEvent> events, TNSession session) throws Exception {
        // An empty list returns before the session is read, so nothing is stored or recorded.
        if (events.isEmpty()) {
            return;
        }
        int tenantId = session.getTenantInfo().getID();
        EventReasonEnricher.enrich(events, session);

        List<EventEnvelope> envelopes = new ArrayList<>(events.size());
        for (JSONEvent event : events) {
            // A copy, so removing the token below leaves it on the event itself, where
            // getAgentIdentifier still finds it.
            Map<String, Object> properties = new LinkedHashMap<>(event.getProperties());
            // the token object is the agent's batch position, not event content
            properties.remove(JSON_TOKEN);
            envelopes.add(new EventEnvelope(tenantId, event.getEventType(), mapper.valueToTree(properties),
                    event.getPropertyAsString(UNIQUE_ID)));
        }
        storage.store(envelopes);

        // Recording runs after the store and inside its own catch: the events are already kept, so
        // a failure here must not make the caller treat the batch as lost and fetch it again.
        try {
            // The flag is read per tenant, with false passed as the default.
            if (FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.LAST_EVENT_MANAGER.getKey(), tenantId, false)) {
                updateLastEvents(tenantId, events);
            }
        } catch (Exception e) {
            log.error("Failed to record last stored events for tenant " + tenantId, e);
        }
    }

    /**
     * Saves, per event type and host, the furthest agent identifier among the stored events.
     */
    private void updateLastEvents(int tenantId, List<? extends JSONEvent> events) throws Exception {
        Map<String, IAgentEventIdentifier> latest = new LinkedHashMap<>();
        for (JSONEvent event : events) {
            EventType type = EventType.fromString(event.getEventType());
            Object identifier = getAgentIdentifier(event);
            // Events without an identifier or host are skipped, and so are types lacking a factory
            // or an updater, so neither factory call in this method throws its
            // IllegalStateException.
            if (identifier == null || event.getHostID() == null || !LastEventManagerFactory.isRegistered(type)) {
                continue;
            }
            IAgentEventIdentifier agentEventId =
                    LastEventManagerFactory.createAgentEventIdentifier(type, tenantId, event.getHostID(), identifier);
            // One entry per type and host, kept in the order the keys were first seen.
            String key = type + "/" + event.getHostID();
            IAgentEventIdentifier current = latest.get(key);
            // With the identifier classes shown, anything counts as after null, so a key's first
            // event is kept; numbered IDs 5, 9, 7 for one host leave 9, while a JSON token
            // replaces the kept one whenever it differs.
            if (agentEventId.isAfter(current)) {
                latest.put(key, agentEventId);
            }
        }
        for (Map.Entry<String, IAgentEventIdentifier> entry : latest.entrySet()) {
            // The type's text is the part of the key before the first '/', as the key was built
            // above.
            EventType type = EventType.fromString(entry.getKey().substring(0, entry.getKey().indexOf('/')));
            LastEventManagerFactory.updateAgentEventIdentifier(type, entry.getValue());
            if (log.isDebugEnabled()) {
                log.debug("Recorded last stored event " + entry.getValue());
            }
        }
    }

    /**
     * The agent's identifier of an event: its event ID, else the JSON batch token, else its date.
     */
    private static Object getAgentIdentifier(JSONEvent event) {
        if (event.getProperty(JSONEvent.AGENT_EVENT_IDENTIFIER) != null) {
            return event.getProperty(JSONEvent.AGENT_EVENT_IDENTIFIER);
        }
        if (event.getProperty(JSON_TOKEN) != null) {
            return event.getProperty(JSON_TOKEN);
        }
        // Last fallback, used when neither property is set; a null date makes the event skipped.
        return event.getPropertyAsDate(JSONEvent.LOG_DATE);
    }
}
