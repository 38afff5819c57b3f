/*
 * Maps one row of the counter match table, which ties a host ID to a log inspection rule ID,
 * through typed getters and setters that read and write named properties on the inherited
 * persistent object. All instances share one static schema. It is built when the class loads,
 * rebuilt by reinitialize, and rebuilt by getSchemaTable on demand if it is null.
 */
package com.pelsavio.ds.loginspection.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.alerts.ICounterMatch;

/**
 * Log inspection counter match object
 */
public class CounterMatchLogInspection extends TNPersistentObject implements ICounterMatch
{
	public static final String TABLE_NAME = "countermatchloginspections";		// the database table name
	public static final String COUNTERMATCHLOGINSPECTIONID = "CounterMatchLogInspectionID";		// log inspection counter match object ID
	public static final String HOSTID = "HostID";		// associated host ID
	public static final String LOGINSPECTIONRULEID = "LogInspectionRuleID";		// associated log inspection rule ID
	
	/**
	 * Shared by every instance. Each call to initSchemaTable replaces it with a new SchemaTable,
	 * so callers holding the old reference keep the old one.
	 */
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
		// The ID column is given only its name. HostID defaults to integer0, while
		// LogInspectionRuleID has no default value. Both reference their parent tables with
		// CASCADE as the foreign key action.
		schemaTable = new SchemaTable( TABLE_NAME, new SchemaColumn[]{
				new SchemaColumn( COUNTERMATCHLOGINSPECTIONID ),
				new SchemaColumn( HOSTID, Types.INTEGER, PersistentObject.integer0, false )
					.foreignKey( "hosts", "HostID", SchemaColumn.CASCADE ),
				new SchemaColumn( LOGINSPECTIONRULEID, Types.INTEGER, null, false )
					.foreignKey( "loginspectionrules", "LogInspectionRuleID", SchemaColumn.CASCADE )
		} );
	}
	
	public Integer getCounterMatchLogInspectionID()
	{
		return getPropertyAsInteger( COUNTERMATCHLOGINSPECTIONID );
	}
	
	public void setCounterMatchLogInspectionID( Integer i )
	{
		setProperty( COUNTERMATCHLOGINSPECTIONID, i );
	}
	
	public Integer getHostID()
	{
		return getPropertyAsInteger( HOSTID );
	}
	
	public void setHostID( Integer i )
	{
		setProperty( HOSTID, i );
	}
	
	public Integer getLogInspectionRuleID()
	{
		return getPropertyAsInteger( LOGINSPECTIONRULEID );
	}
	
	public void setLogInspectionRuleID( Integer i )
	{
		setProperty( LOGINSPECTIONRULEID, i );
	}
}
