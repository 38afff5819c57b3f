package com.dranotix.manager.core.security;

/**
 * How a session was opened. The names are shared with the API's Session.AccessType, which maps
 * by name.
 */
public enum AccessType {
    /** The web console. */
    GUI(0),
    /** The web service APIs. */
    WEB_SERVICE(1),
    /** The web service APIs, signed in with a one-time nonce. */
    WEB_SERVICE_NONCE(2),
    /** The manager's own accounts (plug-in users). */
    INTERNAL(3);

    private final int value;

    AccessType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return the access type with the value; an unknown value gives GUI
     */
    public static AccessType forValue(int value) {
        for (AccessType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return GUI;
    }

    /**
     * Web service sessions, nonce ones included.
     */
    public boolean isWebService() {
        return this == WEB_SERVICE || this == WEB_SERVICE_NONCE;
    }
}
