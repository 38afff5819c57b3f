/*
 * T0 session used as a resource, with close declared to throw SQLException.
 */
package com.dranotix.persistence1;

import java.sql.SQLException;

public interface IT0Connection extends IT0Session, AutoCloseable {

	@Override
	void close() throws SQLException;
	
}
