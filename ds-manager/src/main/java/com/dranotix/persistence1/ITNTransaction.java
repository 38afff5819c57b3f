/*
 * TN session with explicit commit and rollback, usable as a resource whose close is declared to
 * throw SQLException.
 */
package com.dranotix.persistence1;

import java.sql.SQLException;

public interface ITNTransaction extends ITNSession, AutoCloseable {
	void commit() throws SQLException;
	void rollback() throws SQLException;
	@Override
	void close() throws SQLException;
}
