package com.pelsavio.ds.platform.objects.mt;

/**
 * The life-cycle state of a tenant, stored in the tenant row as its state code. The codes are
 * the ones the REST contract uses for the same states (platform.rest.object.TenantState).
 */
public enum TenantState {
    UNDEFINED(0),
    CREATED(5),
    ACTIVE(10),
    SUSPENDED(20),
    SUSPENDED_DB_LOCKED(25),
    PENDING_DELETION(30),
    DB_UPGRADE_FAILURE(40),
    CONFIRMATION_REQUIRED(50),
    CACHE_REQUIRES_INITIALIZATION(60),
    CACHE_INITIALIZING(70),
    CACHE_READY_FOR_USE(80),
    CACHE_ACTIVATING(90);

    private final int stateCode;

    TenantState(int stateCode) {
        this.stateCode = stateCode;
    }

    public int getStateCode() {
        return stateCode;
    }

    /**
     * @return the state with the code, or UNDEFINED for an unknown code
     */
    public static TenantState getState(int stateCode) {
        for (TenantState s : values()) {
            if (s.stateCode == stateCode) {
                return s;
            }
        }
        return UNDEFINED;
    }

    /**
     * A tenant can be used only once it is active; a tenant still waiting for its e-mail
     * confirmation is not active yet.
     */
    public boolean isActiveAndConfirmed() {
        return this == ACTIVE;
    }
}
