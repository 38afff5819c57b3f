package com.pelsavio.ds.platform.objects.protocol;

import com.pelsavio.ds.comms.http.legacy.ProtocolException;

/**
 * A protocol object read from an agent's message is not valid.
 */
public class ProtocolValidationException extends ProtocolException {
    private static final long serialVersionUID = 1L;

    public ProtocolValidationException(String message) {
        super(message);
    }

    public ProtocolValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
