/*
 * Savepoint handle for try-with-resources blocks, ended by an explicit commit or rollback.
 */
package com.dranotix.persistence1;

import java.sql.SQLException;

public interface ISavepoint extends AutoCloseable {
	// closing rolls back by default
	@Override
	default void close() throws SQLException {
		rollback();
	}
	void commit() throws SQLException;
	void rollback() throws SQLException;
}
