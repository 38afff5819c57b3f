package com.pelsavio.manager.core.cloud;

/**
 * The state of a cloud account's connection, as stored with the account.
 */
public enum CloudStatus {
    NORMAL(0),
    CONNECTION_FAILED(1),
    AZURE_APP_SECRET_EXPIRED(2),
    AZURE_APP_SECRET_INVALID(3),
    AZURE_APP_NOT_FOUND(4),
    AZURE_APP_NO_READ_PERMISSION(5),
    AZURE_SUBSCRIPTION_NOT_FOUND(6);

    private final Integer statusCode;

    CloudStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    /**
     * @throws IllegalArgumentException for a code no status has
     */
    public static CloudStatus forStatusCode(Integer statusCode) {
        for (CloudStatus status : values()) {
            if (status.statusCode.equals(statusCode)) {
                return status;
            }
        }
        throw new IllegalArgumentException("Unknown cloud status " + statusCode);
    }
}
