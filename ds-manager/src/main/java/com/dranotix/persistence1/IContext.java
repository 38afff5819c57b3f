/*
 * Opens and ends database work for one tenant. Each of the TN and T0 families has a connection
 * form closed through close and a transaction form ended with commit or rollback. Each begin
 * method has a default form and forms that take an isolation level or ConnectionParameters, except
 * beginT0Connection and beginT0Transaction, which have no isolation-level form. getTenantInfo
 * exposes the tenant the context serves.
 */
package com.dranotix.persistence1;

import com.dranotix.persistence1.util.EnumIsolationLevel;

import java.sql.SQLException;

public interface IContext {
	
	public ITNConnection beginConnection() throws SQLException;
	public ITNConnection beginConnection(EnumIsolationLevel isolationLevel) throws SQLException;
	public ITNConnection beginConnection(ConnectionParameters connectionParameters) throws SQLException;
	/**
	 * Each close, commit and rollback overload takes the matching session kind returned by the
	 * begin methods above.
	 */
	public void close(ITNConnection conn) throws SQLException;

	ITNTransaction beginTransaction() throws SQLException;
	ITNTransaction beginTransaction(EnumIsolationLevel isolationLevel)
			throws SQLException;
	ITNTransaction beginTransaction(ConnectionParameters connParams)
			throws SQLException;
	void commit(ITNTransaction transaction) throws SQLException;
	void rollback(ITNTransaction transaction) throws SQLException;
	
	IT0Connection beginT0Connection() throws SQLException;
	IT0Connection beginT0Connection(ConnectionParameters connParams) throws SQLException;
	void close(IT0Connection t0Conn) throws SQLException;

	IT0Transaction beginT0Transaction() throws SQLException;
	IT0Transaction beginT0Transaction(ConnectionParameters connParams) throws SQLException;
	void commit(IT0Transaction transaction) throws SQLException;
	void rollback(IT0Transaction transaction) throws SQLException;
	ITenantInfo getTenantInfo();
	
}
