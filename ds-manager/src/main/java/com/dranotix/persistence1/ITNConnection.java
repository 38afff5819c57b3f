/*
 * TN session used as a resource, with close declared to throw SQLException.
 */
package com.dranotix.persistence1;

import java.sql.SQLException;

public interface ITNConnection extends ITNSession, AutoCloseable {

	@Override
	void close() throws SQLException;

}
