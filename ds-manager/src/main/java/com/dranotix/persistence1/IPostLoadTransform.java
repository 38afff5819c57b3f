/*
 * Functional hook that receives the database session and may throw SQLException.
 */
package com.dranotix.persistence1;

import java.sql.SQLException;

@FunctionalInterface
public interface IPostLoadTransform {
	void postLoadTransform(IDBSession session) throws SQLException;
}
