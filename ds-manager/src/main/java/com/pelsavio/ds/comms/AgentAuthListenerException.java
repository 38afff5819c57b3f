/*
 * Checked exception that wraps the cause of a failed authentication-listener callback.
 */
package com.pelsavio.ds.comms;

public class AgentAuthListenerException extends Exception {
    public AgentAuthListenerException(Throwable t) {
        super(t);
    }
}
