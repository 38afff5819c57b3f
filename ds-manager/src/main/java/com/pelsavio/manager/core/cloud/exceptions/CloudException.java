package com.pelsavio.manager.core.cloud.exceptions;

import com.pelsavio.manager.core.cloud.CloudStatus;

/**
 * A cloud account operation failed: the account's settings are invalid or its provider could not
 * be reached or refused the request.
 */
public class CloudException extends Exception {
    private static final long serialVersionUID = 1L;

    private CloudStatus cloudStatus = CloudStatus.CONNECTION_FAILED;

    public CloudException(String message) {
        super(message);
    }

    public CloudException(String message, CloudStatus cloudStatus) {
        super(message);
        this.cloudStatus = cloudStatus;
    }

    public CloudException(String message, Throwable cause) {
        super(message, cause);
    }

    public CloudException(Throwable cause) {
        super(cause);
    }

    /**
     * What the failure means for the account's status.
     */
    public CloudStatus getCloudStatus() {
        return cloudStatus;
    }
}
