package com.pelsavio.manager.core.cloud.amazon.exception;

/**
 * The AWS credentials work but lack a permission the manager needs; the permission is named.
 */
public class InsufficientPermissionsException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String missingPermission;
    private final Integer hostGroupID;

    public InsufficientPermissionsException(String missingPermission, Throwable cause) {
        this(missingPermission, null, cause);
    }

    public InsufficientPermissionsException(String missingPermission, Integer hostGroupID, Throwable cause) {
        super("Missing AWS permission: " + missingPermission, cause);
        this.missingPermission = missingPermission;
        this.hostGroupID = hostGroupID;
    }

    public String getMissingPermission() {
        return missingPermission;
    }

    /**
     * The computer group (AWS region) whose synchronization needed the permission, when known.
     */
    public Integer getHostGroupID() {
        return hostGroupID;
    }
}
