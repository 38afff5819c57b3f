/*
 * Checked exception for HTTPS failures, carrying a message, a cause, or both.
 */
package com.pelsavio.ds.comms.http.legacy;

public class HttpsException extends java.lang.Exception {
    private static final long serialVersionUID = 1L;

    public HttpsException(String message)
    {
        super(message);
    }

    public HttpsException(Throwable cause) {
        super(cause);
    }

    public HttpsException(String message, Throwable cause) {
        super(message, cause);
    }
}
