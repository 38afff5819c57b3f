package com.dranotix.persistence.lock;

import java.util.List;
import java.util.TimerTask;

public interface ITenantDbLockTracker
{

	/**
	 * Register the tenant as locked
	 *
	 * @param tenantId
	 *            TenantId to lock
	 * @param lockType
	 *            Type of lock to use. Usually either 'basic' or 'force'
	 * @param lockId
	 *            Lock identifier
	 * @param lockClient
	 *            The client application name requesting the lock
	 * @param lockDescription
	 *            A human-readable description of the action being undertaken while holding the lock
	 * @throws TenantDbLockedException
	 *             Thrown if cannot lock
	 */
	void lockTenant(Integer tenantId, String lockType, String lockId, String lockClient, String lockDescription,
		int timeoutInMs) throws TenantDbLockedException;

	/**
	 * Unlock the tenant database
	 *
	 * @param tenantId TenantId to unlock
	 * @param lockId The lockId associated with the lock being released. Must match existing lockId as a safety
	 *        precaution against the wrong client unlocking a tenant in use by another.
	 */
	void unlockTenant(Integer tenantId, String lockId);

	/**
	 * Pushes the expiry out so the lock ends timeoutInMs after this call. A null or "*" lockId
	 * matches any holder; any other mismatch is logged and ignored.
	 */
	void extendLock(Integer tenantId, String lockId, int timeoutInMs);

	/**
	 * Return the status of a tenant
	 *
	 * @param tenantId The tenant to return status for
	 * @return TenantDbLockTenantStatus
	 */
	TenantDbLockTenantStatus getTenantStatus(Integer tenantId);

	/**
	 * Returns a snapshot of every tenant whose state is locking or locked. Unlocked tenants are
	 * left out.
	 */
	List<TenantDbLockTenantStatus> getLockingAndLockedTenants();

	/**
	 * This is the task the lock manager schedules at its expiry interval. A TimerTask can be
	 * scheduled only once, so the returned task must not be handed to a second timer.
	 */
	TimerTask getTimerTask();

}
