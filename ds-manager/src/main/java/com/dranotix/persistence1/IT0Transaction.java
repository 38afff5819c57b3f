/*
 * T0 session with explicit commit and rollback, usable as an AutoCloseable resource.
 */
package com.dranotix.persistence1;

import java.sql.SQLException;

public interface IT0Transaction extends IT0Session, AutoCloseable {
	void commit() throws SQLException;
	void rollback() throws SQLException;
}
