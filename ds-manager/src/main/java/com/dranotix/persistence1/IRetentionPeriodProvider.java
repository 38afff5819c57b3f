package com.dranotix.persistence1;

/**
 * Supplies a retention period in minutes for a session.
 */
@FunctionalInterface
public interface IRetentionPeriodProvider {
	/**
	 * The retention period in minutes may depend on the session passed in.
	 */
	int getRetentionPeriodMins(IDBSession session);
}
