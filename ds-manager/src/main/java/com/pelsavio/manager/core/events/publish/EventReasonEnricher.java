package com.pelsavio.manager.core.events.publish;

import com.dranotix.manager.core.util.SimpleNameProvider;
import com.dranotix.persistence1.ITNSession;
import com.pelsavio.manager.core.events.JSONEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Fills the "Reason" of events before they are stored: the name of the rule or filter that caused
 * each one, read through the name provider that the event type's module registered.
 */
public final class EventReasonEnricher {

    private static final Map<String, SimpleNameProvider> simpleNameProviders = new ConcurrentHashMap<>();

    private EventReasonEnricher() {
    }

    public static void registerSimpleNameProvider(String eventType, SimpleNameProvider provider) {
        simpleNameProviders.put(eventType, provider);
    }

    public static void deregisterSimpleNameProvider(String eventType) {
        simpleNameProviders.remove(eventType);
    }

    /**
     * Sets the Reason of every event that has none, per event type with one name lookup. Events
     * of a type without a provider, or whose rule is not found, are left as they are.
     */
    public static void enrich(List<? extends JSONEvent> events, ITNSession session) {
        Map<String, List<JSONEvent>> eventsByType = new HashMap<>();
        for (JSONEvent event : events) {
            if (StringUtils.isEmpty(event.getReason()) && event.getEventType() != null
                    && simpleNameProviders.containsKey(event.getEventType())) {
                eventsByType.computeIfAbsent(event.getEventType(), t -> new ArrayList<>()).add(event);
            }
        }
        for (Map.Entry<String, List<JSONEvent>> entry : eventsByType.entrySet()) {
            SimpleNameProvider provider = simpleNameProviders.get(entry.getKey());
            if (provider == null) {
                continue;
            }
            String sourceField = provider.getReasonSourceFieldName();
            Set<Number> ids = new HashSet<>();
            for (JSONEvent event : entry.getValue()) {
                Number id = event.getPropertyAsNumber(sourceField);
                if (id != null) {
                    ids.add(id);
                }
            }
            if (ids.isEmpty()) {
                continue;
            }
            Map<Long, String> names = new HashMap<>();
            for (Map.Entry<? extends Number, String> name : provider.getReasons(ids, session).entrySet()) {
                names.put(name.getKey().longValue(), name.getValue());
            }
            for (JSONEvent event : entry.getValue()) {
                Number id = event.getPropertyAsNumber(sourceField);
                String name = id != null ? names.get(id.longValue()) : null;
                if (name != null) {
                    event.setProperty(JSONEvent.REASON, name);
                }
            }
        }
    }
}
