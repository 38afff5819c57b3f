package com.dranotix.persistence.lock;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An object to track tenant DB lock information.
 *
 * Holds the named lock trackers and runs their expiry tasks on a timer.
 *
 */
public class TenantDbLockManager implements Closeable {

	public static final String LOCK_TRACKER_TYPE_CONN_LOCK = "connLock";

	public static final String LOCK_TRACKER_TYPE_JOB_LOCK = "jobLock";

	/**
	 * Null until setLockManager is called. Callers of getLockManager must handle that case.
	 */
	private static TenantDbLockManager globalInstance = null;

	/**
	 * Overwrites any earlier instance without closing it.
	 */
	public static void setLockManager(TenantDbLockManager lockManager) {
		globalInstance = lockManager;
	}

	public static TenantDbLockManager getLockManager() {
		return globalInstance;
	}

	private Map<String,ITenantDbLockTracker> lockTrackers;

	private Timer expiryTimer;

	  long expiryDelayInMs;

	/**
	 * Capture the expiration delay for the lock manager's expiry task (see code using Timer)
	 *
	 * @param expiryDelayInMs Interval in millis at which the trackers' expiry tasks run; -1 disables them.
	 */
	public TenantDbLockManager(long expiryDelayInMs) {
		// Trackers are looked up without locking. A null name or tracker is rejected by the map.
		this.lockTrackers = new ConcurrentHashMap<String,ITenantDbLockTracker>();
		// A daemon thread, so a pending expiry run does not keep the JVM alive.
		this.expiryTimer = new Timer("TenantDbLockTimer",true);
		this.expiryDelayInMs = expiryDelayInMs;
	}

	public void addLockTracker(String name, ITenantDbLockTracker lockTracker) {
		this.lockTrackers.put(name, lockTracker);
		// -1 disables expiry. Any other value must be positive, because Timer rejects a zero or
		// negative period.
		if (expiryDelayInMs != -1) {
			// Re-adding under an existing name replaces the lookup, but the earlier task stays
			// scheduled. Adding after close fails, because the timer is cancelled.
			this.expiryTimer.schedule(lockTracker.getTimerTask(), expiryDelayInMs, expiryDelayInMs);
		}
	}

	public ITenantDbLockTracker getLockTracker(String name) {
		return this.lockTrackers.get(name);
	}

	@Override
	public void close() throws IOException {
		// Stops future expiry runs. Registered trackers and their lock state are left as they are.
		this.expiryTimer.cancel();
		}

}
