package com.pelsavio.manager.core.events.lasteventmanager;

import com.pelsavio.ds.events.api.EventType;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What each module registers so that the manager can record, per host, the last event of its type
 * that was stored: how to read the agent's identifier of an event, and how to save it.
 */
public final class LastEventManagerFactory {

    /**
     * Builds the identifier of an event from its tenant, host and the agent's identifier value.
     */
    @FunctionalInterface
    public interface AgentEventIdentifierFactory {
        IAgentEventIdentifier create(Integer tenantId, Integer hostId, Object agentIdentifier);
    }

    private static final Map<EventType, AgentEventIdentifierFactory> identifierFactories = new ConcurrentHashMap<>();
    private static final Map<EventType, BaseAgentEventIdentifierUpdater> identifierUpdaters = new ConcurrentHashMap<>();

    private LastEventManagerFactory() {
    }

    public static void registerAgentEventIdentifierFactory(EventType eventType, AgentEventIdentifierFactory factory) {
        identifierFactories.put(eventType, factory);
    }

    public static void unregisterAgentEventIdentifierFactory(EventType eventType) {
        identifierFactories.remove(eventType);
    }

    public static void registerAgentEventIdentifierUpdater(EventType eventType, BaseAgentEventIdentifierUpdater updater) {
        identifierUpdaters.put(eventType, updater);
    }

    public static void unregisterAgentEventIdentifierUpdater(EventType eventType) {
        identifierUpdaters.remove(eventType);
    }

    /**
     * True when a module registered both a factory and an updater for the type.
     */
    public static boolean isRegistered(EventType eventType) {
        return identifierFactories.containsKey(eventType) && identifierUpdaters.containsKey(eventType);
    }

    /**
     * @throws IllegalStateException when no factory is registered for the type
     */
    public static IAgentEventIdentifier createAgentEventIdentifier(EventType eventType, Integer tenantId, Integer hostId,
            Object agentIdentifier) {
        AgentEventIdentifierFactory factory = identifierFactories.get(eventType);
        if (factory == null) {
            throw new IllegalStateException("No agent event identifier factory registered for " + eventType);
        }
        return factory.create(tenantId, hostId, agentIdentifier);
    }

    /**
     * @throws IllegalStateException when no updater is registered for the type
     */
    public static void updateAgentEventIdentifier(EventType eventType, IAgentEventIdentifier agentEventId) throws SQLException {
        BaseAgentEventIdentifierUpdater updater = identifierUpdaters.get(eventType);
        if (updater == null) {
            throw new IllegalStateException("No agent event identifier updater registered for " + eventType);
        }
        updater.updateIdentifier(agentEventId);
    }
}
