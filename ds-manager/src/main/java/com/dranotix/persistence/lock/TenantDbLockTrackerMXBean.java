package com.dranotix.persistence.lock;

/**
 * Interface used by the MX-bean to track tenant DB usage status
 *
 */
public interface TenantDbLockTrackerMXBean
{

	/**
	 * The number of resources acquired since server start
	 */
	long getNumResourcesAcquired();

	/**
	 * The number of resources released since server start
	 */
	long getNumResourcesReleased();

	/**
	 * Counted at call time by scanning all tenant records.
	 */
	int getTenantsLocking();

	/**
	 * Counted at call time by scanning all tenant records.
	 */
	int getTenantsLocked();

	/**
	 * The number of lock requests that have been accepted
	 */
	long getNumLockRequests();

	/**
	 * The number of unlock requests that have been received for tenants in the locking or locked states
	 */
	long getNumUnlockRequests();

	/**
	 * The number of attempts to acquire a resource that were rejected because the tenant was in the locking or locked state
	 * (since server start)
	 */
	long getNumRejections();

	/**
	 * The longest tenant locking time in seconds, from locking state to locked state (since server start)
	 */
	int getMaxTimeLockingSec();

	/**
	 * The tenantId of the longest locking tenant (since server start)
	 */
	int getMaxTimeLockingTenant();

	/**
	 * Clears the recorded maximum and its tenant so the next transition to locked sets a new
	 * maximum.
	 */
	void resetMaxTimeLocking();

	/**
	 * Number of times that the resource age limit check has been performed
	 *
	 * @return total number of times it has been run
	 */
	long getExpiryCheckCount();

	/**
	 * Number of resources that were purged because of their age
	 *
	 * @return sum of number purged each time it has been run
	 */
	long getNumExpiredObjects();

}
