/*
 * Checked exception for an agent identity that failed validation, built from a message or a cause.
 */
package com.pelsavio.ds.comms;

public class AgentIdentityValidationException extends Exception {
    public AgentIdentityValidationException(String errMsg) {
        super(errMsg);
    }

    public AgentIdentityValidationException(Throwable t) {
        super(t);
    }
}
