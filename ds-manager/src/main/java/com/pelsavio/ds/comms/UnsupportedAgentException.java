/*
 * Checked exception whose message names the agent and the operation it does not support; both
 * constructors build that message the same way.
 */
package com.pelsavio.ds.comms;

public final class UnsupportedAgentException extends Exception {
    public UnsupportedAgentException(AgentIdentity agentIdentity, String operationName) {
        super(formErrMsg(agentIdentity, operationName));
    }

    /**
     * Package-private variant that also keeps the underlying cause.
     */
    UnsupportedAgentException(AgentIdentity agentIdentity, String operationName, Throwable t) {
        super(formErrMsg(agentIdentity, operationName), t);
    }

    private static String formErrMsg(AgentIdentity agentIdentity, String operationName) {
        return "Agent=" + agentIdentity + " does not supported operationName=" + operationName;
    }
}
