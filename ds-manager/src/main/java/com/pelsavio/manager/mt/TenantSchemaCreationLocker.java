package com.pelsavio.manager.mt;

import com.pelsavio.ds.platform.objects.mt.MTException;

/**
 * Holds off the creation of tenant databases while the manager upgrades the schemas of its
 * tenants: a database created then would have the schema of neither version. The upgrade takes
 * the lock and gives it back; tenant creation asks {@link #checkSchemaCreationAllowed()} first,
 * and the job that prepares tenants ahead of time skips its work while the lock is held.
 */
public final class TenantSchemaCreationLocker {
    private static final TenantSchemaCreationLocker instance = new TenantSchemaCreationLocker();

    /**
     * Tenant creation was refused because an upgrade holds the lock; an expected condition.
     */
    public static class MTTenantSchemaCreationDisallowedDuringUpgradeException extends MTException {
        private static final long serialVersionUID = 1L;

        public MTTenantSchemaCreationDisallowedDuringUpgradeException(String message) {
            super(message);
        }
    }

    private String schemaCreateLock;

    private TenantSchemaCreationLocker() {
    }

    public static TenantSchemaCreationLocker getInstance() {
        return instance;
    }

    /**
     * What holds the lock (a description of the upgrade), or null when tenants may be created.
     */
    public synchronized String getSchemaCreateLock() {
        return schemaCreateLock;
    }

    /**
     * Takes the lock for an upgrade.
     *
     * @throws IllegalStateException when it is already held
     */
    public synchronized void lockSchemaCreation(String holder) {
        if (schemaCreateLock != null) {
            throw new IllegalStateException("Tenant schema creation is already locked by " + schemaCreateLock);
        }
        schemaCreateLock = holder;
    }

    public synchronized void unlockSchemaCreation() {
        schemaCreateLock = null;
    }

    /**
     * @throws MTTenantSchemaCreationDisallowedDuringUpgradeException while the lock is held
     */
    public synchronized void checkSchemaCreationAllowed() throws MTTenantSchemaCreationDisallowedDuringUpgradeException {
        if (schemaCreateLock != null) {
            throw new MTTenantSchemaCreationDisallowedDuringUpgradeException("Tenant databases cannot be created during " + schemaCreateLock);
        }
    }
}
