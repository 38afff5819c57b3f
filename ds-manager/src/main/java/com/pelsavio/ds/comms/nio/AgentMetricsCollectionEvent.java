package com.pelsavio.ds.comms.nio;

/**
 * Stateless singleton marker event; firing it through the pipeline makes
 * AgentMetricsChannelHandler send one metrics request.
 */
final class AgentMetricsCollectionEvent {
    private static final AgentMetricsCollectionEvent INSTANCE = new AgentMetricsCollectionEvent();

    private AgentMetricsCollectionEvent() {
    }

    public static final AgentMetricsCollectionEvent getInstance() {
        return INSTANCE;
    }
}
