/*
 * Checks that the shared locker refuses tenant schema creation while an upgrade holds the lock and
 * reports the lock's reason. It also checks that creation is allowed again once the lock is
 * released.
 */
package com.pelsavio.manager.mt;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TenantSchemaCreationLockerTest {

    @Test
    void tenantCreationIsRefusedOnlyWhileAnUpgradeHoldsTheLock() {
        TenantSchemaCreationLocker locker = TenantSchemaCreationLocker.getInstance();
        locker.lockSchemaCreation("upgrade to 20.0");
        try {
            assertEquals("upgrade to 20.0", locker.getSchemaCreateLock());
            assertThrows(TenantSchemaCreationLocker.MTTenantSchemaCreationDisallowedDuringUpgradeException.class, locker::checkSchemaCreationAllowed);
            // A second lock taken while one is held throws instead of replacing the reason.
            assertThrows(IllegalStateException.class, () -> locker.lockSchemaCreation("another upgrade"));
        } finally {
            // getInstance hands back a shared object, so the unlock runs in finally; otherwise a
            // failed assertion would leave the lock held for later tests.
            locker.unlockSchemaCreation();
        }
        assertNull(locker.getSchemaCreateLock());
        assertDoesNotThrow(locker::checkSchemaCreationAllowed);
    }
}
