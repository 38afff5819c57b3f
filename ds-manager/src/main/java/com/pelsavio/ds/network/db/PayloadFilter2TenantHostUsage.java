/*
 * Persistent record in the payloadfilter2tenanthostusages table, keyed by a BIGINT ID. Each row is
 * tied to one tenant host usage through a unique foreign key and holds that usage's module enabled
 * flag and module state. The schema is built once when the class loads and is shared by all
 * instances.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.TenantHostUsage;
import com.dranotix.manager.core.db.TenantHostUsageExtension;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;

public class PayloadFilter2TenantHostUsage extends TenantHostUsageExtension
{
	private static final long serialVersionUID = 1L;

	public static String TABLE_NAME = "payloadfilter2tenanthostusages";
	
    public static String PAYLOADFILTER2TENANTHOSTUSAGEID = "PayloadFilter2TenantHostUsageID";
    
    /**
     * Static, so reinitialize on any instance rebuilds the schema that every instance returns.
     */
    private static SchemaTable schemaTable;
    static
    {
        initSchemaTable();
    }

    /**
     Constructor.
     */
    public PayloadFilter2TenantHostUsage()
    {
        friendlyNameResourceKey = "all.databaseObjectNames.payloadFilter2TenantHostUsage";
    }

    /**
     Retrieve the schema associated with the object class. Class instances
     can override this to return its own non-static reference.
     */
    public SchemaTable getSchemaTable()
    {
        // Rebuilds the schema on demand if the static field is null at the time of the call.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        
        return schemaTable;
    }

    /**
     Reinitialize the SchemaTable. 
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    /**
     This method will initialize the SchemaTable for the class. 
     */
    private static void initSchemaTable()
    {
        // Columns: the ID with default long0, the tenant host usage foreign key marked unique so
        // at most one row refers to each usage, ModuleEnabled defaulting to FALSE, and ModuleState
        // defaulting to integer0.
        schemaTable = new SchemaTable(
                TABLE_NAME,
                new SchemaColumn[] 
                { 
                    new SchemaColumn(PAYLOADFILTER2TENANTHOSTUSAGEID, Types.BIGINT, 
                    		PersistentObject.long0, false, 0, 0, 0, true, true, false),
                    TenantHostUsage.getForeignKeyColumn().uniqueKey(),
                    new SchemaColumn("ModuleEnabled", Types.BOOLEAN, Boolean.FALSE, false),
                    new SchemaColumn("ModuleState", Types.INTEGER, PersistentObject.integer0, false)
                });
    }
    
    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }
    
    public Integer getPayloadfilter2TenantHostUsageID()
    {
        return getPropertyAsInteger(PAYLOADFILTER2TENANTHOSTUSAGEID);
    }
}
