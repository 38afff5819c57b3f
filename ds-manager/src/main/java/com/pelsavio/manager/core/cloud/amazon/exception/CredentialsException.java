package com.pelsavio.manager.core.cloud.amazon.exception;

/**
 * The AWS credentials given for an account are missing or rejected.
 */
public class CredentialsException extends Exception {
    private static final long serialVersionUID = 1L;

    public CredentialsException(String message) {
        super(message);
    }

    public CredentialsException(String message, Throwable cause) {
        super(message, cause);
    }
}
