package com.pelsavio.ds.platform.objects.mt;

/**
 * The state of a tenant database server: whether new tenants may be placed on it.
 */
public enum TenantDatabaseState {
    UNDEFINED(0),
    ACTIVE(1),
    NO_LONGER_ACCEPTING_TENANT(2);

    private final int stateCode;
    /**
     * The localized label that screens set for their option lists; null until one is set.
     */
    private volatile String displayString;

    TenantDatabaseState(int stateCode) {
        this.stateCode = stateCode;
    }

    public int getStateCode() {
        return stateCode;
    }

    public static TenantDatabaseState getState(int stateCode) {
        for (TenantDatabaseState s : values()) {
            if (s.stateCode == stateCode) {
                return s;
            }
        }
        return UNDEFINED;
    }

    public void setDisplayString(String displayString) {
        this.displayString = displayString;
    }

    @Override
    public String toString() {
        return displayString != null ? displayString : name();
    }
}
