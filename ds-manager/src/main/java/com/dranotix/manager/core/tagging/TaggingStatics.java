package com.dranotix.manager.core.tagging;

import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tagging types: each kind of taggable object has a number (a single bit, so that auto tag
 * rules can name several in a type mask). The core registers type 1, system events; plug-ins
 * register theirs (2 firewall, 4 intrusion prevention, 8 integrity, 16 log inspection, 256
 * application control, ...) through the TaggingManager.
 */
public final class TaggingStatics {

    public static final int TYPE_SYSTEM_EVENT = 1;
    public static final String EVENT_TYPE_SYSTEM_EVENT = "SystemEvent";

    private static final class TypeInfo {
        final Namespace namespace;
        final boolean tiedToHost;

        TypeInfo(Namespace namespace, boolean tiedToHost) {
            this.namespace = namespace;
            this.tiedToHost = tiedToHost;
        }
    }

    private static final Map<Integer, TypeInfo> types = new LinkedHashMap<Integer, TypeInfo>();
    private static final Map<String, Integer> eventTypeToTaggingType = new HashMap<String, Integer>();

    static {
        registerTaggableType(CoreNamespace.CNS, TYPE_SYSTEM_EVENT, false);
        registerMappedEventType(EVENT_TYPE_SYSTEM_EVENT, TYPE_SYSTEM_EVENT);
    }

    private TaggingStatics() {
    }

    /**
     * @param typeTiedToHost - whether the objects of the type belong to computers, so that tagging
     *                       them needs the right to the computer
     * @throws IllegalArgumentException when the type is already registered or is not positive
     */
    public static synchronized void registerTaggableType(Namespace namespace, int type, boolean typeTiedToHost) throws IllegalArgumentException {
        if (type <= 0) {
            throw new IllegalArgumentException("Tagging types are positive: " + type);
        }
        TypeInfo existing = types.get(type);
        if (existing != null) {
            throw new IllegalArgumentException("Tagging type " + type + " is already registered by " + existing.namespace);
        }
        types.put(type, new TypeInfo(namespace, typeTiedToHost));
    }

    public static synchronized boolean isTypeRegistered(int type) {
        return types.containsKey(type);
    }

    public static synchronized boolean isTypeTiedToHost(int type) {
        TypeInfo info = types.get(type);
        return info != null && info.tiedToHost;
    }

    public static synchronized Namespace getNamespaceOfType(int type) {
        TypeInfo info = types.get(type);
        return info == null ? null : info.namespace;
    }

    /**
     * The registered types in the order they were registered.
     */
    public static synchronized List<Integer> getRegisteredTypes() {
        return Collections.unmodifiableList(new ArrayList<Integer>(types.keySet()));
    }

    /**
     * Removes the types a namespace registered; the core's stay.
     */
    public static synchronized void deregisterAllTypes(Namespace namespace) {
        if (namespace == null || namespace.isCore()) {
            return;
        }
        types.values().removeIf(info -> namespace.equals(info.namespace));
    }

    /**
     * Maps an event type (as EventType.toString(), e.g. "IntegrityEvent") to its tagging type.
     */
    public static synchronized void registerMappedEventType(String eventType, int taggingType) {
        if (eventType != null) {
            eventTypeToTaggingType.put(eventType, taggingType);
        }
    }

    /**
     * The tagging type of an event type; null when none is mapped.
     */
    public static synchronized Integer getMappedTaggingType(String eventType) {
        return eventType == null ? null : eventTypeToTaggingType.get(eventType);
    }

    /**
     * The event type mapped to a tagging type; null when none is.
     */
    public static synchronized String getMappedEventType(int taggingType) {
        for (Map.Entry<String, Integer> e : eventTypeToTaggingType.entrySet()) {
            if (e.getValue() == taggingType) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Drops the event type mappings whose tagging type is no longer registered (a plug-in
     * deregisters its types first), so the mappings of the core and of the plug-ins still
     * loaded stay.
     */
    public static synchronized void deregisterAllMappedEventType() {
        eventTypeToTaggingType.values().removeIf(type -> !types.containsKey(type));
    }
}
