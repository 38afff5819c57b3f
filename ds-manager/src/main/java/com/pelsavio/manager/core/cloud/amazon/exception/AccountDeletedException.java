package com.pelsavio.manager.core.cloud.amazon.exception;

/**
 * The AWS account was deleted while it was being worked on.
 */
public class AccountDeletedException extends Exception {
    private static final long serialVersionUID = 1L;

    public AccountDeletedException() {
        super();
    }

    public AccountDeletedException(String message) {
        super(message);
    }
}
