package com.dranotix.manager.core.protocol.exceptions;

import com.pelsavio.ds.comms.http.legacy.ProtocolException;

/**
 * The agent was reached and answered, but refused or failed the operation it was asked to do.
 */
public class ProtocolAgentOperationException extends ProtocolException {

    private static final long serialVersionUID = 1L;

    public ProtocolAgentOperationException(String message) {
        super(message);
    }

    public ProtocolAgentOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
