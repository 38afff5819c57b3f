/*
 * Describes an event database server as a row of the eventdatabaseservers table: name, host,
 * credentials, extra connection parameters, server type and state code. Each setter writes its
 * property and clears a cached connection-properties object; toSelectiveEncryptionProperties
 * rebuilds it on the next call from the current fields. save and delete pass the row to
 * EventDatabaseServerPeer. validate checks the fields in a fixed order and, unless disabled, opens
 * a test connection. The schema table is static, built lazily and shared by all instances.
 */
package com.pelsavio.ds.events.db;

import com.dranotix.persistence1.DatabaseUtilities;
import com.dranotix.persistence1.IT0Session;
import com.dranotix.persistence1.Persistence1Instance;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.db.PostgresqlInstance;
import com.pelsavio.ds.crypto.SelectiveEncryptionProperties;
import com.pelsavio.ds.events.peer.EventDatabaseServerPeer;
import com.pelsavio.persistence1.api.dbaccess.BasicTenantInfo;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class EventDatabaseServer extends T0PersistentObject {

	/**
	 * validate rejects any server type not in this list, which holds only PostgreSQL.
	 */
	private static final List<Persistence1Interface.DatabaseType> supportedDatabaseTypes = 
	Arrays.asList(Persistence1Interface.DatabaseType.PostgreSQL);
	//connection properties for this database server, reset whenever a field changes
	private SelectiveEncryptionProperties cachedProps;

		
	private static final int MAX_STRING_LENGTH = 2000;
	private static final int MAX_NAME_LENGTH = 254;

    public static final String TABLE_NAME = "eventdatabaseservers";

	public static final String EVENTDATABASESERVERID = "EventDatabaseServerID";
	public static final String SERVERTYPE = "ServerType";
	public static final String NAME = "Name";
	public static final String DESCRIPTION = "Description";
	public static final String HOSTNAME = "Hostname";
	public static final String USERID = "UserId";
	public static final String USERPASSWORD = "UserPassword";
	public static final String MISCCONNECTIONPARAMS = "MiscConnectionParams";
	public static final String STATE = "State";
	
	/**
	 * Codes are stored through the integer State column; getState returns the raw integer, not a
	 * constant of this enum.
	 */
	public enum EventDatabaseState {     
	    UNDEFINED(0),
	    ACTIVE(10),
	    NO_LONGER_ACCEPTING_TENANT(30),
	    DB_WRITER(99);

	    private int stateCode;

	    private EventDatabaseState(int code) {
	        this.stateCode = code;
	    }

	    public int getStateCode() {
	        return stateCode;
	    }
	}

	
	 
	public static final SchemaColumn<Integer> EVENTDATABASESERVERID_COLUMN = new SchemaColumn<Integer>(EVENTDATABASESERVERID);
	public static final SchemaColumn<Integer> SERVERTYPE_COLUMN = new SchemaColumn<Integer>(SERVERTYPE,Types.INTEGER, PersistentObject.integer0, false);
	public static final SchemaColumn<String> NAME_COLUMN = new SchemaColumn<String>(NAME,Types.VARCHAR,"",false,MAX_NAME_LENGTH);
	public static final SchemaColumn<String> DESCRIPTION_COLUMN = new SchemaColumn<String>(DESCRIPTION,Types.VARCHAR,null,true,MAX_STRING_LENGTH);
	public static final SchemaColumn<String> HOSTNAME_COLUMN = new SchemaColumn<String>(HOSTNAME,Types.VARCHAR,"",false,MAX_STRING_LENGTH);
	public static final SchemaColumn<String> USERID_COLUMN = new SchemaColumn<String>(USERID,Types.VARCHAR,"",false,MAX_STRING_LENGTH);
	public static final SchemaColumn<String> USERPASSWORD_COLUMN = new SchemaColumn<String>(USERPASSWORD,Types.VARCHAR,"",false,MAX_STRING_LENGTH);
	public static final SchemaColumn<String> MISCCONNECTIONPARAMS_COLUMN = new SchemaColumn<String>(MISCCONNECTIONPARAMS,Types.VARCHAR,null,true,MAX_STRING_LENGTH);
	public static final SchemaColumn<Integer> STATE_COLUMN = new SchemaColumn<Integer>(STATE, Types.INTEGER, PersistentObject.integer0, false);
		
	private static SchemaTable schemaTable;

	private static void initSchemaTable() {
		schemaTable = new SchemaTable(
				TABLE_NAME,
				new SchemaColumn[] {EVENTDATABASESERVERID_COLUMN,SERVERTYPE_COLUMN,NAME_COLUMN,DESCRIPTION_COLUMN,HOSTNAME_COLUMN,USERID_COLUMN,USERPASSWORD_COLUMN,MISCCONNECTIONPARAMS_COLUMN,STATE_COLUMN});
	}
	
	
	/**
	 * Copies only the property map and the new flag. The copy starts with no cached properties and
	 * with validateDbConnection true, whatever this object had.
	 */
	public EventDatabaseServer copy(){
		EventDatabaseServer copy = new EventDatabaseServer();
		copy.properties.putAll(this.getProperties());
		copy.setNew(this.isNew());
		return copy;
	}

	public void reinitialize() {
		initSchemaTable();
	}

	@Override
	public SchemaTable getSchemaTable() {
		return getSchemaTableStatic();
	}
	
	public static SchemaTable getSchemaTableStatic() {
		if (schemaTable == null) {
			initSchemaTable();
		}
		return schemaTable;
	}
	
	public Integer getEventDatabaseServerID(){
		return this.getProperty(EVENTDATABASESERVERID_COLUMN);
	}
	public void setEventDatabaseServerID(Integer i){
		this.setProperty(EVENTDATABASESERVERID_COLUMN, i);
		// Each setter clears cachedProps so that the next toSelectiveEncryptionProperties call
		// reflects the change.
		cachedProps=null;
	}
	
	public Persistence1Interface.DatabaseType getServerType(){
		// Translates the stored integer code through DatabaseType.getDatabaseType.
		return Persistence1Interface.DatabaseType.getDatabaseType(this.getProperty(SERVERTYPE_COLUMN));
	}
	
	public void setServerType(Persistence1Interface.DatabaseType t){
		// Stores the type's code; a null argument throws NullPointerException.
		this.setProperty(SERVERTYPE_COLUMN, t.getCode());
		cachedProps=null;
	}

	public String getName(){
		return this.getProperty(NAME_COLUMN);
	}
	
	public void setName(String s){
		this.setProperty(NAME_COLUMN, s);
		cachedProps=null;
	}
	
	public String getDescription(){
		return this.getProperty(DESCRIPTION_COLUMN);
	}
	
	public void setDescription(String s){
		this.setProperty(DESCRIPTION_COLUMN, s);
		cachedProps=null;
	}
	
	public String getHostname(){
		return this.getProperty(HOSTNAME_COLUMN);
	}
	
	public void setHostname(String s){
		this.setProperty(HOSTNAME_COLUMN, s);
		cachedProps=null;
	}
	
	public String getUserID(){
		return this.getProperty(USERID_COLUMN);
	}
	
	public void setUserID(String s){
		this.setProperty(USERID_COLUMN, s);
		cachedProps=null;
	}
	
	public String getUserPassword(){
		return this.getProperty(USERPASSWORD_COLUMN);
	}
	
	public void setUserPassword(String s){
		this.setProperty(USERPASSWORD_COLUMN, s);
		cachedProps=null;
	}
	
	public String getMiscConnectionParams(){
		return this.getProperty(MISCCONNECTIONPARAMS_COLUMN);
	}
	
	public void setMiscConnectionParams(String s){
		this.setProperty(MISCCONNECTIONPARAMS_COLUMN, s);
		cachedProps=null;
	}
	
	public Integer getState() {
		return this.getProperty(STATE_COLUMN);
	}
	
	public void setState(Integer i) {
		this.setProperty(STATE_COLUMN, i);
		cachedProps = null;
	}
	
	@Override
	public int save(IT0Session session) throws SQLException {
		int record = 0;
		// A new object is inserted and reports 1; an existing one reports whatever count doUpdate
		// returns.
		if (isNew()) {
			EventDatabaseServerPeer.instance().doInsert(this, session);
			record = 1;
		} else {
			record = EventDatabaseServerPeer.instance().doUpdate(this, session);
		}
		return record;
	}
	
	@Override
	public void delete(IT0Session session) throws SQLException {
		EventDatabaseServerPeer.instance().doDelete(this,session);
	}
	
	
	public void validate() throws SQLException{
		// Checks run in a fixed order and stop at the first failure: type, name, hostname, user
		// ID, reserved user name, password, then the live connection. Field failures raise
		// IllegalArgumentException; only the connection test raises SQLException.
		if(!supportedDatabaseTypes.contains(this.getServerType())){
			throw new IllegalArgumentException("Unsupported server type: "+this.getServerType());
		}
		if(StringUtils.isBlank(this.getName())){
			throw new IllegalArgumentException("Name cannot be blank");
		} else if (this.getName().trim().length() > MAX_NAME_LENGTH) {
			throw new IllegalArgumentException("Name is too long. Limit is " + MAX_NAME_LENGTH + " characters.");
		}
		if(StringUtils.isBlank(this.getHostname())){
			throw new IllegalArgumentException("Hostname cannot be blank");
		}
		if(StringUtils.isBlank(this.getUserID())){
			throw new IllegalArgumentException("UserID cannot be blank");
		}
		// Only PostgreSQL gets past the type check above, so in practice every validated server
		// reaches this reserved-name check.
		if (Persistence1Interface.DatabaseType.PostgreSQL.equals(this.getServerType())) {
			if (new PostgresqlInstance().isReservedUsername(this.getUserID())){
				throw new IllegalArgumentException(this.getUserID() + " is a reserved PostgreSQL username.");
			}
		}
		if(StringUtils.isBlank(this.getUserPassword())){
			throw new IllegalArgumentException("UserPassword cannot be blank");
		}
		
		// Skipped after setValidateDbConnection(false). Otherwise the test runs only once every
		// field check has passed.
		if (validateDbConnection && !testDbConnection()) {
			throw new SQLException("Unable to establish a connection to the database with the provided parameters.");
		}
	} 
	
	public SelectiveEncryptionProperties toSelectiveEncryptionProperties(){
		// Returns the same instance on each call, so changes a caller makes to it persist until a
		// setter clears the cache.
		if (cachedProps != null) {
			return cachedProps;
		}
		cachedProps = new SelectiveEncryptionProperties();
		// Base connection properties come from name, hostname, user ID and password.
		cachedProps = DatabaseUtilities.getPropertiesForPostgresql(getName(), getHostname(), getUserID(),getUserPassword());

		// String.valueOf on a null ID gives the text "null", for example on a server that has not
		// been saved.
		cachedProps.setProperty("database.dbid",String.valueOf(this.getEventDatabaseServerID()));
		
		String miscConnectionParams = getMiscConnectionParams();
		// A null value leaves the key out. Otherwise the key places the server type's string form
		// between "database." and ".miscConnectionParams".
		if(miscConnectionParams != null){
			cachedProps.setProperty("database."+this.getServerType().toString()+".miscConnectionParams", miscConnectionParams);
		}
		
		// Same null handling as the ID: a null state is stored as the text "null".
		cachedProps.setProperty("database.state", String.valueOf(this.getState()));
		
		return cachedProps;
	}


	private boolean testDbConnection() throws SQLException {
		// Uses only the four core fields plus a fixed tenant.id; MiscConnectionParams and the ID
		// are not applied. The connection goes through a new Persistence1Instance on a
		// PostgresqlInstance, apart from any existing session.
		Properties dbProps = DatabaseUtilities.getPropertiesForPostgresql(this.getName(), this.getHostname(), this.getUserID(),this.getUserPassword());
		dbProps.put("tenant.id", "2");
		BasicTenantInfo basicTenantInfo = new BasicTenantInfo(dbProps);
		Persistence1Interface persistence1 = new Persistence1Instance();
		persistence1.setDBInstance(new PostgresqlInstance());
		return persistence1.testDatabaseConnection(basicTenantInfo);
	}


	/**
	 * Defaults to true, so validate tests the connection unless a caller turns this off.
	 */
	private boolean validateDbConnection = true;
	
	public boolean getValidateDbConnection() {
		return this.validateDbConnection;
	}
	
	public void setValidateDbConnection(boolean yesno) {
		this.validateDbConnection = yesno;
	}

}
