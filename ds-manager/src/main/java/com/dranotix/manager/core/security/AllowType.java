package com.dranotix.manager.core.security;

/**
 * The sessions a request may use: GUI_ONLY accepts only sessions opened in the web console, ANY
 * accepts every session.
 */
public enum AllowType {
    ANY,
    GUI_ONLY;

    public boolean allows(AccessType accessType) {
        return this == ANY || accessType == AccessType.GUI;
    }
}
