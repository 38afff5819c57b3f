/*
 * Persistent row in alert2integrityrules that links one alert to one integrity rule. Its static
 * schema lists an ID column, the shared alert foreign key column from DatabaseManager, and an
 * integer IntegrityRuleID column. That column's foreign key to integrityrules cascades. Property
 * getters and setters read and write these columns by name, and getLinkedToID gives the rule ID to
 * code that handles alert links.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlertLink;

public class Alert2IntegrityRule extends TNPersistentObject implements IDatabaseAlertLink
{
    public static final String TABLE_NAME = "alert2integrityrules";
    public static final String ALERT2INTEGRITYRULEID = "Alert2IntegrityRuleID";
    public static final String INTEGRITYRULEID = "IntegrityRuleID";
    public static final String ALERT2ID = "Alert2ID";

    /**
     * Shared by all instances; built in the static block and rebuilt on demand.
     */
    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    /**
     * Rebuilds the shared schema if it is null before returning it.
     */
    public SchemaTable getSchemaTable()
    {
        if ( schemaTable == null )
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Replaces the shared schema with a newly built one, which every instance then sees.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        schemaTable = new SchemaTable( TABLE_NAME,
            new SchemaColumn[] {
                    new SchemaColumn( ALERT2INTEGRITYRULEID ),
                    DatabaseManager.getAlert2ForeignKeyColumn( true ),
                    new SchemaColumn( INTEGRITYRULEID, Types.INTEGER, null, false).foreignKey( "integrityrules", "IntegrityRuleID", SchemaColumn.CASCADE )
                } );
    }

    public Integer getAlert2IntegrityRuleID()
    {
        return getPropertyAsInteger( ALERT2INTEGRITYRULEID );
    }

    public void setAlert2IntegrityRuleID( Integer i )
    {
        setProperty( ALERT2INTEGRITYRULEID, i );
    }

    @Override
    public Integer getAlert2ID()
    {
        return getPropertyAsInteger( ALERT2ID );
    }

    public void setAlert2ID( Integer i )
    {
        setProperty( ALERT2ID, i );
    }

    public Integer getIntegrityRuleID()
    {
        return getPropertyAsInteger( INTEGRITYRULEID );
    }

    public void setIntegrityRuleID( Integer i )
    {
        setProperty( INTEGRITYRULEID, i );
    }

    /**
     * For this link type the linked ID is the integrity rule ID.
     */
    @Override
    public Integer getLinkedToID()
    {
        return getIntegrityRuleID();
    }
}
