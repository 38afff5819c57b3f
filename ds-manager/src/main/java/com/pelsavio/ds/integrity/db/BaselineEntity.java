/*
 * Persistent row in baselineentitys tying an auto-tag rule to a host and a Cmk string. The static
 * schema declares an ID column and AutoTagRuleID as an integer foreign key to autotagrules with
 * cascade. It adds an integer HostID, a Cmk varchar of up to 40 characters, and one composite
 * index on AutoTagRuleID then Cmk. The schema is built once in the static block and rebuilt if
 * null, and typed getters and setters use the columns by name.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * Represents a baselineentity row
 */
public class BaselineEntity extends TNPersistentObject
{
    public static final String BASELINEENTITYID = "BaselineEntityID";
    public static final String AUTOTAGRULEID = "AutoTagRuleID";
	public static final String HOSTID = "HostID";
	public static final String CMK = "Cmk";

	/**
	 * Name of the composite index defined in initSchemaTable.
	 */
	public static final String INDEX_RULE_CMK = "baselineentity_rule_cmk";
    public static final String TABLE_NAME = "baselineentitys";

    public BaselineEntity()
    {
        super();
        // Uses the entity display-name resource key rather than a baseline-specific one.
        friendlyNameResourceKey = "all.databaseObjectNames.entity";
    }

    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    @Override
    public SchemaTable getSchemaTable()
    {
    	return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic()
    {
        if ( schemaTable == null )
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
        schemaTable = new SchemaTable( TABLE_NAME,
             new SchemaColumn[] {
				new SchemaColumn( BASELINEENTITYID ),
				new SchemaColumn( AUTOTAGRULEID, Types.INTEGER, null, false).foreignKey( "autotagrules", "AutoTagRuleID", SchemaColumn.Action.CASCADE ),
				new SchemaColumn( HOSTID, Types.INTEGER, null, false),
				new SchemaColumn( CMK, Types.VARCHAR, null, false, 40)
             },
             new SchemaIndex[]{
				new SchemaIndex( INDEX_RULE_CMK, false, 
					new SchemaIndex.Column[]{
						new SchemaIndex.Column( AUTOTAGRULEID, true ),
						new SchemaIndex.Column( CMK, true )
					})
			 });
    }

    public Integer getBaselineEntityID()
    {
        return getPropertyAsInteger( BASELINEENTITYID );
    }

    public void setBaselineEntityID( Integer i )
    {
        setProperty( BASELINEENTITYID, i );
    }

    public Integer getAutoTagRuleID()
    {
        return getPropertyAsInteger( AUTOTAGRULEID );
    }

    public void setAutoTagRuleID( Integer i )
    {
        setProperty( AUTOTAGRULEID, i );
    }

	public Integer getHostID()
	{
		return getPropertyAsInteger( HOSTID );
	}

	public void setHostID( Integer i )
	{
		setProperty( HOSTID, i );
	}

	public String getCmk()
	{
		return getPropertyAsString( CMK );
	}

	public void setCmk( String cmk )
	{
		setProperty( CMK, cmk );
	}
}
