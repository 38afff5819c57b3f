package com.pelsavio.ds.prism;

/**
 * A DS-Prism call that the service answered with an error status, or whose reply could not be
 * read.
 */
public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int code;
    private final String responseBody;

    public ApiException(int code, String message, String responseBody) {
        super(message);
        this.code = code;
        this.responseBody = responseBody;
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
        this.code = 0;
        this.responseBody = null;
    }

    /**
     * The HTTP status, or 0 when no response was received.
     */
    public int getCode() {
        return code;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
