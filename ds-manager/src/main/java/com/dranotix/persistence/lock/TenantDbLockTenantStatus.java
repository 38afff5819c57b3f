package com.dranotix.persistence.lock;

/**
 * An object to return information on locking status of a given tenant.
 *
 *
 */
public class TenantDbLockTenantStatus
{

	/**
	 * Immutable snapshot taken under the tenant's lock; later changes to the tenant are not
	 * reflected.
	 */
	final public int tenantId;

	final public String lockId;

	final public String state;

	final public String jobTypes;

	/**
	 * Resources tracked at the moment of the snapshot.
	 */
	final public int numResourcesInUse;

	final public String lockRequested;

	final public String lockDescription;

	final public String lockClient;

	final public long timeOfRequest;

	/**
	 * Holds -1 while locking and 0 when locked immediately.
	 */
	public int lockTimeTakenInMs;
	/**
	 * Measured from timeOfRequest: the lock expires at timeOfRequest + timeoutInMs.
	 */
	final public int timeoutInMs;

	final public String timeoutActions;

	/**
	 *
	 * @param tenantId The tenant ID for the status
	 * @param lockId The identifier of the current lock
	 * @param state State of the tenant. This is either 'unlocked', 'locking', or 'locked'
	 * @param numResourcesInUse The number of resources in use by the tenant
	 * @param lockRequested The type of the lock being requested
	 * @param lockDescription A human-readable description of the action being undertaken while holding the lock
	 * @param lockClient The client application name requesting the lock
	 * @param timeOfRequest The system time of the lock request
	 * @param lockTimeTakenInMs How many millis it took to acquire the lock
	 * @param timeoutInMs The number of milliseconds after which the lock expires and is automatically removed
	 * @param timeoutActions the actions that will happen after the lock times out
	 * @param jobTypes the job types that are being run for this tenant
	 */
	public TenantDbLockTenantStatus(int tenantId, String lockId, String state, int numResourcesInUse, String lockRequested,
		String lockDescription, String lockClient, long timeOfRequest, int lockTimeTakenInMs, int timeoutInMs,
		String timeoutActions, String jobTypes)
	{
		super();
		this.tenantId = tenantId;
		this.lockId = lockId;
		this.state = state;
		this.numResourcesInUse = numResourcesInUse;
		this.lockRequested = lockRequested;
		this.lockDescription = lockDescription;
		this.lockClient = lockClient;
		this.timeOfRequest = timeOfRequest;
		this.lockTimeTakenInMs = lockTimeTakenInMs;
		this.timeoutInMs = timeoutInMs;
		this.timeoutActions = timeoutActions;
		// Always null when built by TenantDbLockTenantInfo.getStatus.
		this.jobTypes = jobTypes;
	}

}
