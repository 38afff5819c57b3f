package com.dranotix.persistence.lock;

import com.dranotix.persistence1.JmxUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An object to track tenant DB usage information.
 *
 * Callers register the tenant resources they acquire and release, so the tracker knows which resources each tenant holds.
 *
 * A tenant may be in one of three states:
 * <ul>
 * <li>unlocked - new tenant resources may be acquired</li>
 * <li>locking - a lock was requested while tenant resources were still acquired; no new resources can be acquired</li>
 * <li>locked - the tenant is locked and no tenant resources are tracked; no new resources can be acquired</li>
 * </ul>
 *
 * A lock request puts the tenant into the locked state if no resources are acquired or the lock type is 'force',
 * otherwise into the locking state.
 * When a tenant is in the locking or locked state, new resources cannot be acquired.
 *
 * A tenant in the locking state will always go to the locked state when all its resources have been released.
 * A tenant in the locked state will always go to the unlocked state when it is unlocked.
 *
 *
 */
public class TenantDbLockTracker extends TimerTask implements TenantDbLockTrackerMXBean, ITenantDbLockTracker {

	protected static final Log log = LogFactory.getLog(TenantDbLockTracker.class);

	/**
	 * Lock type that performs the most aggressive locking.
	 * If selected when any resources are currently acquired, releases all of them through the terminator and locks the tenant immediately.
	 * If selected when no resources are currently acquired, locks the tenant immediately.
	 */
	public static final String LOCK_TYPE_FORCE = "force";

	/**
	 * Lock type that performs basic locking.
	 * If selected when any resources are currently acquired, puts the tenant into the locking state until they are released.
	 * Otherwise, i.e. when no resources are currently acquired, locks the tenant immediately.
	 */
	public static final String LOCK_TYPE_BASIC = "basic";

	/**
	 * State when the tenant is locked. Resources cannot be acquired while in this state.
	 * Entered when a lock is requested while no resources are acquired, or when 'force' lock requested.
	 * Entered when all resources released for a tenant in the locking state.
	 */
	public static final String TENANT_STATE_LOCKED = "locked";

	/**
	 * State when the tenant is being locked. No new resources can be acquired while in this state.
	 * Performed when 'basic' lock requested and resources acquired.
	 */
	public static final String TENANT_STATE_LOCKING = "locking";

	/**
	 * State when the tenant is unlocked. New resources can be acquired while in this state.
	 * Performed when unlocked when in the locking or locked state.
	 */
	public static final String TENANT_STATE_UNLOCKED = "unlocked";

	/**
	 * A map keyed by tenantId of each tenant that has been requested
	 */
	private Map<Integer, TenantDbLockTenantInfo> tenantInfoMap;

	/**
	 * JMX m-bean - the number of resources acquired since server start
	 */
	private AtomicLong numResourcesAcquired;

	/**
	 * JMX m-bean - the number of resources released since server start
	 */
	private AtomicLong numResourcesReleased;

	/**
	 * JMX m-bean - the number of lock requests that were accepted
	 */
	private AtomicLong numLockRequests;

	/**
	 * JMX m-bean - the number of unlock requests made for a tenant in the locking or locked state
	 */
	private AtomicLong numUnlockRequests;

	/**
	 * JMX m-bean - the number of attempts to acquire a resource rejected
	 */
	private AtomicLong numRejections;

	/**
	 * JMX m-bean - the longest time that a tenant waited during the locking state before reaching the locked state
	 */
	private int maxTimeLockingMs;

	/**
	 * JMX m-bean - the tenantId of the tenant that waited longest in a locking state
	 */
	private int maxTimeLockingTenant;

	// Age in millis after which tracked resources are purged; -1 disables purging
	private int ageLimit;

	/**
	 * Written only by run on the timer thread.
	 */
	private long expiryCheckCount;

	private long numExpiredObjects;

	private ITenantDbLockTerminator terminator = null;

	public interface ITenantDbLockTrackerAutoUnlockHandler
	{
		void autoUnlockDone(Integer tenantId);

	}

	private ITenantDbLockTrackerAutoUnlockHandler unlockSideEffectHandler;

	/**
	 * An ageLimit of -1 turns off resource purging; lock expiry still runs.
	 */
	public TenantDbLockTracker(String jmxDomain, String jmxNameBase, String jmxNameSuffix, int ageLimit)
	{
		this.tenantInfoMap = new ConcurrentHashMap<Integer, TenantDbLockTenantInfo>();

		this.numResourcesAcquired = new AtomicLong(0);
		this.numResourcesReleased = new AtomicLong(0);
		this.numLockRequests = new AtomicLong(0);
		this.numUnlockRequests = new AtomicLong(0);
		this.numRejections = new AtomicLong(0);
		// -1000 ms makes getMaxTimeLockingSec report -1 until some tenant has locked.
		this.maxTimeLockingMs = -1000;
		this.maxTimeLockingTenant = -1;
		this.ageLimit = ageLimit;
		this.expiryCheckCount = 0;
		this.numExpiredObjects = 0;

		// Only register with JMX if values are provided
		if (jmxDomain != null && jmxNameBase != null && jmxNameSuffix != null)
			JmxUtilities.jmxRegister(this, jmxDomain, jmxNameBase, jmxNameSuffix, false);

		this.terminator = null;
	}

	/**
	 * Return the terminator used to close resources when forcing DB tenant locks.
	 *
	 * @return A terminator to use when forcibly closing resources whose owning thread may still be waiting for them.
	 * @see ITenantDbLockTerminator
	 */
	public ITenantDbLockTerminator getTerminator()
	{
		return terminator;
	}

	public void setTerminator(ITenantDbLockTerminator terminator)
	{
		this.terminator = terminator;
	}

	// -------------------------------------------------------------------------
	// Public methods for those instances that register resources
	// -------------------------------------------------------------------------

	/**
	 * Return an existing or new tenant info record, depending on whether the tenantId already exists in the list
	 *
	 * @param tenantId
	 *            Tenant ID to return
	 * @return TenantDbLockTenantInfo existing/new object
	 */
	private synchronized TenantDbLockTenantInfo makeOrGetTenantInfo(Integer tenantId)
	{
		// Runs under the tracker's monitor, so two threads never create separate records for one
		// tenant.
		TenantDbLockTenantInfo tenInfo = tenantInfoMap.get(tenantId);
		if (tenInfo == null)
		{
			tenInfo = new TenantDbLockTenantInfo(tenantId);
			tenantInfoMap.put(tenantId, tenInfo);
		}
		return tenInfo;
	}

	/**
	 * Remove a tenant record from the live tracker list
	 *
	 * @param tenantId
	 *            Tenant to remove
	 * @throws TenantDbLockedException
	 *             Thrown if the tenant is locked or still has resources tracked
	 */
	public synchronized void removeRecord(Integer tenantId) throws TenantDbLockedException
	{
		// The record is taken out and put back under the tracker's monitor, so makeOrGetTenantInfo
		// cannot create a fresh record for the same tenant in between. A missing tenant is a
		// no-op.
		TenantDbLockTenantInfo rec = tenantInfoMap.remove(tenantId);
		if (rec == null)
			return;
		if (rec.isLocked() || rec.isLocking())
		{
			tenantInfoMap.put(tenantId, rec);
			throw new TenantDbLockedException("Tenant DB Lock record for tenant " + tenantId + " cannot be deleted due to lock present");
		}
		// Only an unlocked tenant with no tracked resources is removed.
		if (rec.getStatus().numResourcesInUse != 0)
		{
			tenantInfoMap.put(tenantId, rec);
			throw new TenantDbLockedException(
					"Tenant DB Lock record for tenant " + tenantId + " cannot be deleted due resources being tracked");
		}
	}

	/**
	 * Register that a resource for a given tenant has been acquired.
	 *
	 * If the tenant is not found, a new record is created.
	 *
	 * If the the tenant is in the locking or locked state, throw an exception.
	 *
	 * If the tenant is in the unlocked state, record the resource with its acquisition time and leave its state unchanged.
	 *
	 * @param tenantId
	 *            Tenant resource acquired for
	 * @param resource
	 *            resource that was acquired for the tenant
	 */
	public void resourceAcquired(Integer tenantId, Object resource) throws TenantDbLockedException
	{
		// Creates a record on first use, so any tenantId becomes tracked.
		TenantDbLockTenantInfo tenInfo = makeOrGetTenantInfo(tenantId);
		try
		{
			tenInfo.resourceAcquired(resource);
		}
		catch (TenantDbLockedException tdle)
		{
			// Only rejections are counted here; a rejected resource is not tracked.
			numRejections.incrementAndGet();
			log.debug("resourceAcquired request rejected for tenant " + tenantId);
			throw tdle;
		}
		// Counts every successful call, including a repeat of an already tracked resource.
		numResourcesAcquired.incrementAndGet();
	}

	/**
	 * Register that a resource for a given tenant has been released.
	 *
	 * If the tenant is not found, a new record is created.
	 *
	 * The resource is no longer tracked for the tenant. If the tenant is in the locking state and this was its last
	 * resource, the tenant goes to the locked state.
	 *
	 * @param tenantId
	 *            Tenant resource released for
	 * @param resource
	 *            resource that was released for the tenant
	 */
	public void resourceReleased(Integer tenantId, Object resource)
	{
		TenantDbLockTenantInfo tenInfo = makeOrGetTenantInfo(tenantId);
		if (tenInfo.resourceReleased(resource))
		{
			// Compared only on the transition to locked, so the maximum covers tenants that had to
			// wait.
			synchronized (this)
			{
				if (tenInfo._lockTimeInMs > maxTimeLockingMs)
				{
					maxTimeLockingMs = tenInfo._lockTimeInMs;
					maxTimeLockingTenant = tenInfo._tenantId;
				}
			}
		}
		// Counted even when the resource was not tracked.
		numResourcesReleased.incrementAndGet();
	}

	// --------------------------------------------------------------------------
	// Methods for lock tenancy utilities to call when locking or unlocking tenants
	// --------------------------------------------------------------------------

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
	@Override
	public void lockTenant(Integer tenantId, String lockType, String lockId, String lockClient, String lockDescription, int timeoutInMs) throws TenantDbLockedException
	{
		log.info("Connection-locking tenant " + tenantId);
		TenantDbLockTenantInfo tenInfo = makeOrGetTenantInfo(tenantId);
		tenInfo.lock(lockType, lockId, lockClient, lockDescription, timeoutInMs, this.terminator);
		// An immediate lock records 0 ms for this tenant only if no earlier maximum exists.
		synchronized (this)
		{
			if (tenInfo.isLocked() && maxTimeLockingMs < 0)
			{
				maxTimeLockingMs = 0;
				maxTimeLockingTenant = tenantId;
			}
		}
		// Reached only when lock did not throw, so rejected requests are not counted.
		numLockRequests.incrementAndGet();
	}

	/**
	 * Unlock the tenant database
	 *
	 * @param tenantId
	 *            TenantDb ID to unlock
	 * @param lockId The lockId associated with the lock being released. Must match existing lockId as a safety
	 *        precaution against the wrong client unlocking a tenant in use by another.
	 */
	@Override
	public void unlockTenant(Integer tenantId, String lockId)
	{
		log.info("Connection-unlocking tenant " + tenantId);
		TenantDbLockTenantInfo tenInfo = makeOrGetTenantInfo(tenantId);
		// Unlocked tenants are skipped and not counted. A call rejected by a lockId mismatch is
		// still counted.
		if (tenInfo.isLocked() || tenInfo.isLocking())
		{
			tenInfo.unlock(lockId);
			numUnlockRequests.incrementAndGet();
		}
	}

	@Override
	public void extendLock(Integer tenantId, String lockId, int timeoutInMs)
	{
		// An unknown tenant gets a record, and its timeout is updated even while unlocked.
		TenantDbLockTenantInfo tenInfo = makeOrGetTenantInfo(tenantId);
		tenInfo.extend(lockId, timeoutInMs);
	}

	/**
	 * Return the status of a tenant
	 *
	 * @param tenantId
	 *            The tenant to return status for
	 * @return TenantDbLockTenantStatus
	 */
	@Override
	public TenantDbLockTenantStatus getTenantStatus(Integer tenantId)
	{
		// Querying an unknown tenant creates an unlocked record for it.
		return makeOrGetTenantInfo(tenantId).getStatus();
	}

	// --------------------------------------------------------------------------
	// JMX interface implementation
	// --------------------------------------------------------------------------

	@Override
	public List<TenantDbLockTenantStatus> getLockingAndLockedTenants()
	{
		List<TenantDbLockTenantStatus> tenList = new ArrayList<TenantDbLockTenantStatus>();

		// Iteration over the concurrent map does not block callers; each status is taken under its
		// tenant's own lock.
		for (TenantDbLockTenantInfo tenantInfo : tenantInfoMap.values())
		{
			TenantDbLockTenantStatus tenStatus = tenantInfo.getStatusIfNotUnlocked();
			if (tenStatus != null)
				tenList.add(tenStatus);
		}

		return tenList;
	}

	/**
	 * JMX m-bean - the number of resources acquired since server start
	 */
	@Override
	public long getNumResourcesAcquired()
	{
		return numResourcesAcquired.get();
	}

	/**
	 * JMX m-bean - the number of resources released since server start
	 */
	@Override
	public long getNumResourcesReleased()
	{
		return numResourcesReleased.get();
	}

	@Override
	public int getTenantsLocking()
	{
		int tenantsLocking = 0;

		for (TenantDbLockTenantInfo tenantInfo : tenantInfoMap.values())
		{
			if (tenantInfo.isLocking())
				tenantsLocking++;
		}

		return tenantsLocking;
	}

	@Override
	public int getTenantsLocked()
	{
		int tenantsLocked = 0;

		for (TenantDbLockTenantInfo tenantInfo : tenantInfoMap.values())
		{
			if (tenantInfo.isLocked())
				tenantsLocked++;
		}

		return tenantsLocked;
	}

	/**
	 * JMX m-bean - the number of lock requests that have been accepted
	 */
	@Override
	public long getNumLockRequests()
	{
		return numLockRequests.get();
	}

	/**
	 * JMX m-bean - the number of unlock requests made for a tenant in the locking or locked state
	 */
	@Override
	public long getNumUnlockRequests()
	{
		return numUnlockRequests.get();
	}

	/**
	 * JMX m-bean - the number of attempts to acquire a resource that were rejected because the tenant was in the locking or locked state
	 * (since server start)
	 */
	@Override
	public long getNumRejections()
	{
		return numRejections.get();
	}

	/**
	 * JMX m-bean - the longest tenant locking time in seconds, from locking state to locked state (since server start).
	 * Initialised to -1 if no tenant has yet gone into the locking state
	 */
	@Override
	public int getMaxTimeLockingSec()
	{
		return maxTimeLockingMs / 1000;
	}

	/**
	 * JMX m-bean - the tenantId of the longest locking tenant (since server start).
	 * Initialised to -1 if no tenant has yet gone into the locking state
	 */
	@Override
	public int getMaxTimeLockingTenant()
	{
		return maxTimeLockingTenant;
	}

	/**
	 * JMX m-bean - reset the records of max time locking and tenantId to nothing
	 */
	@Override
	public void resetMaxTimeLocking()
	{
		maxTimeLockingTenant = -1;
		maxTimeLockingMs = -1000;
	}

	@Override
	public long getExpiryCheckCount()
	{
		return expiryCheckCount;
	}

	@Override
	public long getNumExpiredObjects()
	{
		return numExpiredObjects;
	}

	// --------------------------------------------------------------------------
	// Resource utilization checker
	// --------------------------------------------------------------------------

	/**
	 * Expires timed-out locks and stops tracking resources older than the age limit. Run on a regular basis
	 *
	 */
	@Override
	public void run()
	{

		expiryCheckCount++;
		// Lock expiry runs even when ageLimit is -1. With now = 100000 and ageLimit = 60000,
		// resources acquired at or before 40000 are purged.
		expireLocks();

		// don't bother if limit is set to -1 (infinite)
		if (ageLimit == -1)
			return;

		// calculate the last time we're allowed to have resources
		long maxAcquisitionTimeToPurge = System.currentTimeMillis() - ageLimit;

		// for each tenant, call the purge method
		for (TenantDbLockTenantInfo tenantInfo : tenantInfoMap.values())
			numExpiredObjects += tenantInfo.purgeOldResources(maxAcquisitionTimeToPurge);
	}

	/**
	 * Check each set of locks to see if their locks have expired. If so, unlock it.
	 */
	public void expireLocks()
	{
		long now = System.currentTimeMillis();

		for (TenantDbLockTenantInfo tenantInfo : tenantInfoMap.values())
		{

			// Only locked tenants expire; a tenant stuck in the locking state is never
			// auto-unlocked.
			if (tenantInfo.isLocked())
			{

				// With a start of 10000 and a timeout of 5000, the lock expires once now passes
				// 15000.
				if (tenantInfo._lockStartTime + tenantInfo._lockTimeoutInMs < now)
				{

					log.warn("DB lock expired for tenant " + tenantInfo._tenantId);
					// A null lockId bypasses the lockId check, so the lock is released whoever
					// holds it.
					unlockTenant(tenantInfo._tenantId, null);
					tenantInfo._autoUnlocked = true;
				}
			}
			else
			{

				// The handler is called on a later pass, the first one that finds the tenant not
				// locked, and only once per auto-unlock.
				if (tenantInfo._autoUnlocked)
				{

					tenantInfo._autoUnlocked = false;
					if (unlockSideEffectHandler != null)
						unlockSideEffectHandler.autoUnlockDone(tenantInfo._tenantId);
				}
			}
		}
	}

	public void setAutoUnlockSideEffectHandler(ITenantDbLockTrackerAutoUnlockHandler unlockSideEffect)
	{
		this.unlockSideEffectHandler = unlockSideEffect;
	}

	// ----------------------------
	// General
	// ----------------------------

	public void resetMax()
	{
		maxTimeLockingTenant = -1;
		maxTimeLockingMs = -1000;
	}

	@Override
	public TimerTask getTimerTask()
	{
		// The tracker is its own task; see the one-timer rule on
		// ITenantDbLockTracker.getTimerTask.
		return this;
	}
}
