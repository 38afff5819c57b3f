package com.dranotix.persistence.lock;

/**
 * Implementations are called while the tenant's lock record is held, once for each tracked
 * resource.
 */
public interface ITenantDbLockTerminator {
	/**
	 * Close the resource represented by the object, even if it is still in use.
	 * @param o Resource to be closed
	 */
	void releaseObject(Object o);
}
