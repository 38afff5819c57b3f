package com.dranotix.persistence1;

/**
 * Options for a session's connection: which timeout the database applies while it is open.
 * A LOCK timeout bounds the wait for row and table locks, a DDL timeout bounds schema changes.
 * The DDL timeout that was in force before begin is kept here so that commit, rollback or close
 * can restore it, so the same instance must be passed to begin and to the end call.
 */
public class ConnectionParameters {

	public enum TimeoutType {
		NONE, LOCK, DDL
	}

	private TimeoutType timeoutType = TimeoutType.NONE;
	private Integer previousDDLTimeout;

	public ConnectionParameters withTimeoutType(TimeoutType timeoutType) {
		this.timeoutType = timeoutType == null ? TimeoutType.NONE : timeoutType;
		return this;
	}

	public boolean hasLockTimeout() {
		return timeoutType == TimeoutType.LOCK;
	}

	public boolean hasDDLTimeout() {
		return timeoutType == TimeoutType.DDL;
	}

	/**
	 * @return the DDL timeout to restore at the end of the session, or null when begin did not
	 * change it.
	 */
	public Integer getPreviousDDLTimeout() {
		return previousDDLTimeout;
	}

	public void setPreviousDDLTimeout(Integer previousDDLTimeout) {
		this.previousDDLTimeout = previousDDLTimeout;
	}

	@Override
	public String toString() {
		return "ConnectionParameters[timeoutType=" + timeoutType + ", previousDDLTimeout=" + previousDDLTimeout + "]";
	}
}
