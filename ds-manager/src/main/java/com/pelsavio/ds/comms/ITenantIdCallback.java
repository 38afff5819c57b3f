package com.pelsavio.ds.comms;

/**
 * Unknown tenant names give null rather than an exception, so callers must check.
 */
public interface ITenantIdCallback {
    /**
     * Returns the tenant ID for the specified tenant name.
     *
     * @param tenantName
     *            the name of the tenant
     * @return the ID of the specified tenant, or null if not known
     */
    Integer getTenantId(String tenantName);
}
