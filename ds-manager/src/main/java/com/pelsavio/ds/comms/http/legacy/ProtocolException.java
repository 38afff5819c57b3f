package com.pelsavio.ds.comms.http.legacy;

/**
 * Checked failure of a request/response exchange with an agent: a transport error, a timeout, or
 * a reply that does not follow the agent protocol.
 */
public class ProtocolException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(Throwable cause) {
        super(cause);
    }

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
