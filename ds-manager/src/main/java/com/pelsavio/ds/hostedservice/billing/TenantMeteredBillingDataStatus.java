package com.pelsavio.ds.hostedservice.billing;

/**
 * The state of one tenant's metered billing record, per marketplace it is billed through. The
 * ints are stored in the Status column, so they must not be renumbered.
 */
public enum TenantMeteredBillingDataStatus {
    PENDING(0),
    AWS_SUCCESS(1),
    AWS_FAILURE(2),
    AZURE_SUCCESS(3),
    AZURE_FAILURE(4);

    private final int status;

    TenantMeteredBillingDataStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * @throws IllegalArgumentException for a value no state has
     */
    public static TenantMeteredBillingDataStatus fromStatus(int status) {
        for (TenantMeteredBillingDataStatus value : values()) {
            if (value.status == status) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown tenant metered billing status: " + status);
    }
}
