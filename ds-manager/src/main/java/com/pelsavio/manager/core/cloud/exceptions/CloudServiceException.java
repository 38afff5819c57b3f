package com.pelsavio.manager.core.cloud.exceptions;

/**
 * The cloud provider was reached but answered with an error.
 */
public class CloudServiceException extends CloudException {
    private static final long serialVersionUID = 1L;

    public CloudServiceException(String message) {
        super(message);
    }

    public CloudServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
