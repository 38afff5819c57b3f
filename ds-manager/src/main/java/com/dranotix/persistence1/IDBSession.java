/*
 * Database session giving a JDBC connection, locales, tenant info, owning context, persistence
 * instance and connection parameters. It also runs actions once changes become visible, either
 * synchronously or asynchronously, and creates savepoints.
 */
package com.dranotix.persistence1;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Provides database connectivity and a locale instance.
*/
public interface IDBSession {
	public Connection getConnection() throws SQLException;
	
	public Locale getLocale();
	public Locale getDefaultLocale();
	/**
	 * @return Returns the tenant info.
	 */
	public ITenantInfo getTenantInfo();
	
	void performWhenChangesVisible(IWhenVisibleAction action);
	void performWhenChangesVisibleAsync(IWhenVisibleAction action);

	/**
	 * A temporary-table instance number is stored on the session through this getter and setter
	 * pair.
	 */
	public int getTemporaryTableInstance();
	public void setTemporaryTableInstance(int tempTableInstance);

	public IContext getContext();

	ISavepoint createSavepoint() throws SQLException;
	public Persistence1Interface getPersistenceInstance();
	void setReadOnly(boolean readOnly) throws SQLException;
	ConnectionParameters getConnectionParameters();
	
}
