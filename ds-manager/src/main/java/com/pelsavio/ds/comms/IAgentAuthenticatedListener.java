package com.pelsavio.ds.comms;

/**
 * Interface to listen to the event that agent is authenticated.
 * 
 */
@FunctionalInterface
public interface IAgentAuthenticatedListener<T> {
    /**
     * The event that we successfully authenticated an agent.
     * 
     * @param traceID - the trace ID
     * @param agentGUID - the agent GUID
     * @param agentIdentity - the identity the agent that is authenticated
     * 
     * @throws AgentAuthListenerException
     */
    void onAuthSuccess(String traceID, T agentGUID, AgentIdentity agentIdentity) throws AgentAuthListenerException;
}
