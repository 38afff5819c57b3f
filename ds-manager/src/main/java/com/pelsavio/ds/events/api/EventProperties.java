/*
 * Copies a property map for one event and stamps it with the event type's display name under the
 * key EventType. Because the stamp comes after putAll, it overwrites any EventType entry in the
 * input map.
 */
package com.pelsavio.ds.events.api;

import com.dranotix.persistence1.ReadablePropertiesMap;

import java.util.Map;

public class EventProperties extends ReadablePropertiesMap {

    public EventProperties(EventType evtType, Map<String, Object> props) {
        this.properties.putAll(props);
        setProperty("EventType", evtType.toString());
    }

    public void setProperty(String property, Object value) {
        properties.put(property, value);
    }
}
