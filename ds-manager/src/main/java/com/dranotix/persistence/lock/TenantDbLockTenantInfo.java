package com.dranotix.persistence.lock;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class that represents a lock status for one tenant
 *
 *
 */
public class TenantDbLockTenantInfo
{

	protected static final Log log = LogFactory.getLog(TenantDbLockTenantInfo.class);

	private static final int LOCK_STATUS_UNLOCKED = 0;

	private static final int LOCK_STATUS_LOCKING = 1;

	private static final int LOCK_STATUS_LOCKED = 2;

	protected Integer _tenantId;

	protected String _lockType;

	/**
	 * Always one of the three LOCK_STATUS constants; getStatus maps them to the tracker's state
	 * strings.
	 */
	protected int _lockStatus;

	// Tracks resources by start time of acquisition
	protected Map<Object, Long> _resourceMap;

	/**
	 * Stays -1 until the first lock, and is not reset by unlock.
	 */
	protected long _lockStartTime;

	/**
	 * Holds -1 while locking and 0 when the lock was taken at once. Otherwise it is the wait in
	 * ms; for example, a lock started at 1000 and completed at 4500 stores 3500.
	 */
	protected int _lockTimeInMs;

	private String _lockId;

	private String _lockDescription;

	private String _lockClient;

	/**
	 * This is an offset from _lockStartTime, not an absolute time.
	 */
	protected int _lockTimeoutInMs;

	private String _lockTimeoutActions;

	/**
	 * Set by the tracker's expiry pass and cleared on its next pass once the tenant is no longer
	 * locked.
	 */
	public boolean _autoUnlocked;

	protected TenantDbLockTenantInfo(Integer tenantId)
	{
		this._tenantId = tenantId;
		_lockType = "";
		_lockStatus = LOCK_STATUS_UNLOCKED;
		_lockTimeInMs = -1;
		_lockStartTime = -1;
		_autoUnlocked = false;
		_resourceMap = new HashMap<Object, Long>();
	}

	/**
	 * Lock the tenant
	 *
	 * @param lockType
	 *            String representing the lock type to be used. Currently either 'basic' or 'force'
	 * @param lockId
	 *            String lockId to be used for this lock
	 * @param lockClient
	 *            The client application name requesting the lock
	 * @param lockDescription
	 *            A human-readable description of the action being undertaken while holding the lock
	 * @param lockTerminator
	 *            Used to close the tracked resources when the lock is taken immediately
	 * @throws TenantDbLockedException
	 *             Thrown if cannot lock
	 */
	synchronized void lock(String lockType, String lockId, String lockClient, String lockDescription, int timeoutInMs,
		ITenantDbLockTerminator lockTerminator) throws TenantDbLockedException
	{
		// A null lockId skips this ownership check. The same lockId may re-lock a tenant it
		// already holds.
		if (lockId != null && !lockId.equals(_lockId) && _lockStatus != LOCK_STATUS_UNLOCKED)
		{
			throw new TenantDbLockedException("Tenant already locked by another client");
		}
		// If 'force' lock specified or there were no objects using the DB.
		if (_resourceMap.isEmpty() || lockType.equals(TenantDbLockTracker.LOCK_TYPE_FORCE))
		{
			// Reached when no resources are tracked or the type is force; with tracked resources a
			// null lockType fails here. Each resource is passed to the terminator, then dropped
			// from tracking.
			_lockStatus = LOCK_STATUS_LOCKED;
			for (Object o : _resourceMap.keySet())
			{
				if (lockTerminator != null)
					lockTerminator.releaseObject(o);
			}
			// Leaves the map empty, so the locked state never tracks resources.
			_resourceMap.clear();
			_lockTimeInMs = 0;
		}
		else
		{
			_lockStatus = LOCK_STATUS_LOCKING;
			// The wait time is unknown until the last resource is released.
			_lockTimeInMs = -1;
		}
		_lockType = lockType;
		_lockClient = lockClient;
		_lockDescription = lockDescription;
		_lockId = lockId;
		// Each lock restarts the clock that expiry and extend measure from.
		_lockStartTime = System.currentTimeMillis();
		_lockTimeoutInMs = timeoutInMs;
	}

	synchronized void unlock(String lockId)
	{
		// A null or empty lockId unlocks regardless of the holder.
		if (!StringUtils.isEmpty(lockId) && !lockId.equals(_lockId))
		{
			log.warn(
				"Attempt to unlock tenant " + _tenantId + " locked with lockId " + lockId + " but it was already locked with lockId " + _lockId);
			return;
		}
		_lockType = "";
		_lockClient = "";
		_lockDescription = "";
		_lockId = "";
		_lockStatus = LOCK_STATUS_UNLOCKED;
	}

	synchronized void resourceAcquired(Object resource) throws TenantDbLockedException
	{
		// Rejects resources in both the locking and the locked state.
		if (_lockStatus != LOCK_STATUS_UNLOCKED)
		{
			throw new TenantDbLockedException("Tenant " + _tenantId + " is locked");
		}
		// A resource that is already tracked keeps a single entry, with its acquisition time
		// refreshed.
		_resourceMap.put(resource, System.currentTimeMillis());
	}

	/**
	 *
	 * @param resource
	 *            Resource that was released
	 * @return true if the tenant is now locked, else false
	 */
	synchronized boolean resourceReleased(Object resource)
	{
		// Removing an untracked resource has no effect.
		_resourceMap.remove(resource);
		// True only on the one transition from locking to locked.
		if (_lockStatus == LOCK_STATUS_LOCKING && _resourceMap.isEmpty())
		{
			_lockStatus = LOCK_STATUS_LOCKED;
			_lockTimeInMs = (int) (System.currentTimeMillis() - _lockStartTime);

			// Signal a lock just occured
			return true;
		}
		return false;
	}

	synchronized TenantDbLockTenantStatus getStatus()
	{
		String state;
		switch (_lockStatus)
		{
		case LOCK_STATUS_UNLOCKED:
			state = TenantDbLockTracker.TENANT_STATE_UNLOCKED;
			break;
		case LOCK_STATUS_LOCKING:
			state = TenantDbLockTracker.TENANT_STATE_LOCKING;
			break;
		case LOCK_STATUS_LOCKED:
			state = TenantDbLockTracker.TENANT_STATE_LOCKED;
			break;
		default:
			state = "unknown-" + _lockStatus;
			break;
		}
		return new TenantDbLockTenantStatus(_tenantId, _lockId, state, _resourceMap.size(), _lockType, _lockDescription,
			_lockClient, _lockStartTime, _lockTimeInMs, _lockTimeoutInMs, _lockTimeoutActions, null);
	}

	public boolean isLocking()
	{
		return _lockStatus == LOCK_STATUS_LOCKING;
	}

	public boolean isLocked()
	{
		return _lockStatus == LOCK_STATUS_LOCKED;
	}

	/**
	 * Remove all objects that were acquired before a given time
	 *
	 * @param maxAcquisitionTimeToPurge
	 *            maximum acquisition time to remove
	 * @return number of resources that were removed
	 */
	public synchronized int purgeOldResources(long maxAcquisitionTimeToPurge)
	{
		int prevCount = _resourceMap.size();
		// The bound is inclusive. removeIf returns false when nothing matched, giving 0. Purging
		// never moves a locking tenant to locked; only resourceReleased does.
		if (_resourceMap.entrySet().removeIf(e -> e.getValue() <= maxAcquisitionTimeToPurge))
			return prevCount - _resourceMap.size();
		return 0;
	}

	public synchronized TenantDbLockTenantStatus getStatusIfNotUnlocked()
	{
		if (_lockStatus != LOCK_STATUS_UNLOCKED)
			return getStatus();
		return null;
	}

	public synchronized void extend(String lockId, int timeoutInMs)
	{
		// A null lockId or "*" extends any lock.
		if (lockId == null || lockId.equals(_lockId) || lockId.equals("*"))
		{
			// New expiry = now + timeoutInMs. With a start of 1000, now 5000 and a timeout of
			// 3000, 7000 is stored and the lock ends at 8000. The int offset limits this to about
			// 24.8 days from lock start.
			this._lockTimeoutInMs = (int) (System.currentTimeMillis() + timeoutInMs - this._lockStartTime);
		}
		else
		{
			log.warn("Rejected lock time extend for tenant " + _tenantId + " due to invalid lockId in request (got lockId: " + lockId
				+ " required lockId: " + _lockId);
		}
	}

}
