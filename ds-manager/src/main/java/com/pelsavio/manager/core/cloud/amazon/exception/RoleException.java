package com.pelsavio.manager.core.cloud.amazon.exception;

/**
 * The cross-account role ARN does not name the manager's account and role.
 */
public class RoleException extends Exception {
    private static final long serialVersionUID = 1L;

    public RoleException() {
        super();
    }

    public RoleException(String message) {
        super(message);
    }
}
