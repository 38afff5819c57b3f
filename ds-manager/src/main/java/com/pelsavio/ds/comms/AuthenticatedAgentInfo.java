/*
 * Immutable record of an authenticated agent: the server trace ID, its identity and its GUID as a
 * string.
 */
package com.pelsavio.ds.comms;

public class AuthenticatedAgentInfo {
    // server trace ID
    private final String traceID;

    // agent identity for the account, SSL cert chain...
    private final AgentIdentity agentIdentity;

    private final String agentGUID;

    /**
     * No argument is checked for null, and nothing ties agentGUID to the identity's own GUID.
     */
    public AuthenticatedAgentInfo(String traceID, AgentIdentity agentIdentity, String agentGUID) {
        this.traceID = traceID;
        this.agentIdentity = agentIdentity;
        this.agentGUID = agentGUID;
    }

    public String getTraceID() {
        return traceID;
    }

    public AgentIdentity getAgentIdentity() {
        return agentIdentity;
    }

    public String getAgentGUID() {
        return agentGUID;
    }
}
