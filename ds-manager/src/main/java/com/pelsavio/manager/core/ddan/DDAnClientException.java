package com.pelsavio.manager.core.ddan;

/**
 * The analyzer service could not be reached or its answer could not be read.
 */
public class DDAnClientException extends Exception {
    private static final long serialVersionUID = 1L;

    public DDAnClientException(String message) {
        super(message);
    }

    public DDAnClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
