package com.pelsavio.manager.core.cloud.exceptions;

import com.pelsavio.manager.core.cloud.CloudStatus;

/**
 * The request to the cloud provider could not be made from this side: a bad address, credentials the
 * manager cannot use, or no client for the provider.
 */
public class CloudClientException extends CloudException {
    private static final long serialVersionUID = 1L;

    public CloudClientException(String message) {
        super(message);
    }

    public CloudClientException(String message, CloudStatus cloudStatus) {
        super(message, cloudStatus);
    }

    public CloudClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
