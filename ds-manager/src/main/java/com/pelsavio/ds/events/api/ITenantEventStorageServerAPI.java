/*
 * Defines how event storage server records are managed. The nested EventStorageServer value is
 * filled through chained with-methods and then passed to add or update, or returned by get and
 * list. Two IllegalStateException subclasses carry only a message. getInstance builds the
 * TenantEventStorageServerAPI implementation around an ITenantAPI. Each of the five operations
 * takes an IT0Session from the caller.
 */
package com.pelsavio.ds.events.api;

import com.dranotix.persistence1.IT0Session;
import com.dranotix.persistence1.Persistence1Interface;
import com.pelsavio.ds.events.db.TenantEventStorageServerAPI;

import java.util.List;

public interface ITenantEventStorageServerAPI {
	/**
	 * Mutable holder. Each with-method sets one field and returns this, so calls chain, e.g. new
	 * EventStorageServer().withName(n).withHostName(h). No value is checked here.
	 */
	public class EventStorageServer {
		public EventStorageServer withName(final String name) {
			this.name = name;
			return this;
		}
		public EventStorageServer withHostName(final String hostname) {
			this.hostname = hostname;
			return this;
		}
		public EventStorageServer withUsername(final String username) {
			this.username = username;
			return this;
		}
		public EventStorageServer withPassword(final String password) {
			this.password = password;
			return this;
		}
		public EventStorageServer withState(final int state) {
			this.state = state;
			return this;
		}
		public EventStorageServer withDescription(final String description) {
			this.description = description;
			return this;
		}
		public EventStorageServer withMiscConnectionParms(final String miscConnParms) {
			this.miscConnParms = miscConnParms;
			return this;
		}
		public EventStorageServer withServerType(final Persistence1Interface.DatabaseType serverType) {
			this.serverType = serverType;
			return this;
		}
		public EventStorageServer withID(final int id) {
			this.id = id;
			return this;
		}
		public EventStorageServer withValidateDbConnection(final boolean validateDbConnection) {
			this.validateDbConnection = validateDbConnection;
			return this;
		}
		public int getID() {
			return this.id;
		}
		public String getName() {
			return this.name;
		}
		public String getHostName() {
			return this.hostname;
		}
		public String getUsername() {
			return this.username;
		}
		public String getPassword() {
			return this.password;
		}
		public int getState() {
			return this.state;
		}
		public String getDescription() {
			return this.description;
		}
		public Persistence1Interface.DatabaseType getServerType() {
			return this.serverType;
		}
		public String getMiscConnParms() {
			return this.miscConnParms;
		}
		public boolean getValidateDbConnection() {
			return this.validateDbConnection;
		}
		/**
		 * Defaults hold when a with-method is never called: id -1, state 0, serverType PostgreSQL
		 * and validateDbConnection true. The string fields stay null.
		 */
		private int id = -1;
		private String name;
		private String hostname;
		private String username;
		private String password;
		private int state;
		private String description;
		private Persistence1Interface.DatabaseType serverType = Persistence1Interface.DatabaseType.PostgreSQL;
		private String miscConnParms;
		private boolean validateDbConnection = true;
	}
	
	public class CantDeleteServerDueToTenants extends IllegalStateException {
		public CantDeleteServerDueToTenants(final String msg) {
			super(msg);
		}
		private static final long serialVersionUID = -786062138142875950L;
	}
	public class CantDeleteServerDueToWrongState extends IllegalStateException {
		public CantDeleteServerDueToWrongState(final String msg) {
			super(msg);
		}
		private static final long serialVersionUID = -6033557786245759882L;		
	}
	
	/**
	 * Static factory on the interface. Every call constructs a new TenantEventStorageServerAPI
	 * around the given tenantAPI, so instances are not shared between callers.
	 */
	public static ITenantEventStorageServerAPI getInstance(final ITenantAPI tenantAPI) {
		return new TenantEventStorageServerAPI(tenantAPI);
	}	
	/**
	 * The server ID comes back as an int, the same type that get, update and delete take as their
	 * id argument.
	 */
	public int addTenantEventStorageServer(EventStorageServer server, IT0Session session) throws Exception;
	public EventStorageServer getTenantEventStorageServer(int id, IT0Session session) throws Exception;
	public EventStorageServer updateTenantEventStorageServer (int id, EventStorageServer server, IT0Session session) throws Exception;
	public void deleteTenantEventStorageServer (int id, IT0Session session) throws Exception;
	public List<EventStorageServer> listTenantEventStorageServers (IT0Session session) throws Exception; 
}
