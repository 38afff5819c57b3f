package com.pelsavio.ds.loginspection.db;

import com.dranotix.manager.core.db.IHostBridge;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * Log Inspection - assigning host to rules
 */
public class HostLogInspectionRule extends TNPersistentObject implements IHostBridge
{
	public static final String TABLE_NAME = "hostloginspectionrules";	// the database table name
	public static final String HOSTLOGINSPECTIONRULEID = "HostLogInspectionRuleID";		// host log inspection rule ID
	public static final String HOSTID = "HostID";		// host ID
	public static final String LOGINSPECTIONRULEID = "LogInspectionRuleID";		// log inspection rule ID

	private static SchemaTable schemaTable;
	
	static
	{
		initSchemaTable();
	}
	
	public SchemaTable getSchemaTable()
	{
		if( schemaTable == null )
		{
			initSchemaTable();
		}			
		
		return schemaTable;
	}
	
	public void reinitialize()
	{
		initSchemaTable();
	}
	
	private static void initSchemaTable()
	{
		// Host deletion cascades and removes the host's rule assignments. The rule link uses
		// NO_ACTION, so the database refuses to delete a rule that is still assigned to any host.
		schemaTable = new SchemaTable( TABLE_NAME, new SchemaColumn[]{ 
				new SchemaColumn( HOSTLOGINSPECTIONRULEID ),
				new SchemaColumn( HOSTID, Types.INTEGER, PersistentObject.integer0, false )
					.foreignKey( "hosts", "HostID", SchemaColumn.CASCADE ),
				new SchemaColumn( LOGINSPECTIONRULEID, Types.INTEGER, PersistentObject.integer0, false )
					.foreignKey( "loginspectionrules", "LogInspectionRuleID",
							SchemaColumn.NO_ACTION ) } );
	}
	
	/**
	 * Construct a new log inspection host rule class
	 */
	public HostLogInspectionRule()
	{
		// Marks this row as a bridge from a log inspection rule to a host. These strings are
		// resource keys for display names, not table names.
		bridge = true;
		bridgeFrom = "all.databaseObjectNames.logInspectionRule";
		bridgeTo = "all.databaseObjectNames.host";
		friendlyNameResourceKey = "all.databaseObjectNames.hostLogInspectionRule";
	}
	
	/**
	 * Get host log inspection rule class ID
	 * 
	 * @return host log inspection rule class ID
	 */
	public Integer getHostLogInspectionRuleID()
	{
		return getPropertyAsInteger( HOSTLOGINSPECTIONRULEID );
	}
	
	/**
	 * Set host log inspection rule class ID
	 * 
	 * @param i host log inspection rule class ID
	 */
	public void setHostLogInspectionRuleID( Integer i )
	{
		setProperty( HOSTLOGINSPECTIONRULEID, i );
	}
	
	/**
	 * Get host ID
	 * 
	 * @return host ID
	 */
	public Integer getHostID()
	{
		return getPropertyAsInteger( HOSTID );
	}
	
	/**
	 * Set host ID
	 * 
	 * @param i host ID
	 */
	public void setHostID( Integer i )
	{
		setProperty( HOSTID, i );
	}
	
	/**
	 * Get log inspection rule ID
	 * 
	 * @return log inspection rule ID
	 */
	public Integer getLogInspectionRuleID()
	{
		return getPropertyAsInteger( LOGINSPECTIONRULEID );
	}
	
	/**
	 * Set log inspection rule ID
	 * 
	 * @param i log inspection rule ID
	 */
	public void setLogInspectionRuleID( Integer i )
	{
		setProperty( LOGINSPECTIONRULEID, i );
	}

	/**
	 * For the bridge, the object ID is the log inspection rule ID, not this row's own
	 * HostLogInspectionRuleID.
	 */
	public Integer getObjectID()
	{
		return getLogInspectionRuleID();
	}
	
	public void setObjectID( Integer bridgeObjectID )
	{
		// Writes the rule column, so assigning a bridge object changes which rule the host is
		// linked to.
		setLogInspectionRuleID(bridgeObjectID);
	}
}
