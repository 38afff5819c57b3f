/*
 * Lists event kinds, each with a display name that toString returns and fromString reverses
 * through a map built once at class load. Lookups match display names such as AgentEvent, not
 * constant names such as AGENT.
 */
package com.pelsavio.ds.events.api;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * The types of events
 * </p>
 *
 * ALWAYS ADD NEW EVENTS TO THE END
 */
public enum EventType {
    AGENT("AgentEvent"),
    ANTIMALWARE("AntiMalwareEvent"),
    APPCONTROL("AppControlEvent"),
    INTEGRITY("IntegrityEvent"),
    LOGINSPECTION("LogInspectionEvent"),
    PACKETLOG("PacketLog"),
    PAYLOADLOG("PayloadLog"),
    SYSTEM("SystemEvent"),
    WEBREPUTATION("WebReputationEvent"),
    SENSORINDICATOR("SensorIndicatorEvent"),
    CONTAINERCONTROL("ContainerControlEvent"),
    DEVICECONTROL("DeviceControlEvent"),
    ;

    private static Map<String, EventType> lookupMap = new HashMap<>();

    static {
        for (EventType type: EnumSet.allOf(EventType.class)) {
            // The map is keyed on toString, so display names must stay unique; otherwise a later
            // constant would replace an earlier one.
            lookupMap.put(type.toString(), type);
        }
    }

    private final String name;

    EventType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * An unknown or null string throws IllegalArgumentException rather than returning null, unlike
     * ChangeNotification.fromName.
     */
    public static EventType fromString(String eventTypeString) {
        if (!lookupMap.containsKey(eventTypeString)) {
            throw new IllegalArgumentException("String provided doesn't match any event type.");
        }
        return lookupMap.get(eventTypeString);
    }
}
