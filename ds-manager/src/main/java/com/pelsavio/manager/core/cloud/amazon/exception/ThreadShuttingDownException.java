package com.pelsavio.manager.core.cloud.amazon.exception;

/**
 * The manager is shutting down, so the AWS account operation was stopped.
 */
public class ThreadShuttingDownException extends Exception {
    private static final long serialVersionUID = 1L;

    public ThreadShuttingDownException() {
        super();
    }

    public ThreadShuttingDownException(String message) {
        super(message);
    }
}
