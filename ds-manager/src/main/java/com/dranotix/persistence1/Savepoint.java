package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A wrapper for SQL savepoints.  This is a convenient way of making nested transactions.
 * ALL of these calls must be within a running transaction.
 */
public class Savepoint implements ISavepoint {
	Connection connection;
	java.sql.Savepoint sqlSavepoint;
	DBInstance dbInstance;
	
	public Savepoint(DBInstance dbInstance, Connection connection) throws SQLException {
		this.connection = connection;
		// The savepoint marks the connection state at construction, so this requires an open
		// transaction with autocommit off.
		sqlSavepoint = connection.setSavepoint();
		this.dbInstance = dbInstance;
	}

	/**
	 * Throws away changes ONLY to the save point.
	 * Does nothing for a savepoint that has already been committed or rolled back.
	 * @throws SQLException 
	 * 
	 */
	public void rollback() throws SQLException {
		if (sqlSavepoint == null) {
			return;
		}
		connection.rollback(sqlSavepoint);
		// Cleared so that a second rollback does nothing and a later commit throws.
		sqlSavepoint = null;
	}

	/**
	 * Writes the savepoint into the overall transaction
	 */
	public void commit() throws SQLException {
		if (sqlSavepoint == null) {
			throw new SQLException ("Savepoint no longer exists");
		}
		// The savepoint is released only where the database supports it; otherwise it is simply
		// dropped here and ends with the transaction.
		if (dbInstance.hasReleaseSavepointSupport()) {
			connection.releaseSavepoint(sqlSavepoint);
		}
		sqlSavepoint = null;
	}
}
