/*
 * Narrower HttpsException for protocol-level HTTPS failures, built the same three ways as its
 * parent.
 */
package com.pelsavio.ds.comms.http.legacy;

public class HttpsProtocolException extends HttpsException {
    private static final long serialVersionUID = 1L;

    public HttpsProtocolException(String message) {
        super(message);
    }

    public HttpsProtocolException(Throwable cause) {
        super(cause);
    }

    public HttpsProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
