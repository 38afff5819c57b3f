/*
 * Maps one row of integritytenanthostusages, an extension record tied to a TenantHostUsage row
 * that holds the integrity module's enabled flag and state. The schema lives in a shared static
 * SchemaTable that is built once and rebuilt by reinitialize.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.manager.core.db.TenantHostUsage;
import com.dranotix.manager.core.db.TenantHostUsageExtension;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;

public class IntegrityTenantHostUsage extends TenantHostUsageExtension
{
    private static final long serialVersionUID = 1L;

    public static String TABLE_NAME = "integritytenanthostusages";
    public static String INTEGRITYTENANTHOSTUSAGEID = "IntegrityTenantHostUsageID";

    static {
        initSchemaTable();
    }

    /**
     * Declared after the static block that assigns it. Because it has no initializer, that
     * assignment survives; an initializer added here would run after the block and erase the
     * table. getSchemaTable's null check would then rebuild it lazily.
     */
    private static SchemaTable schemaTable;

    public IntegrityTenantHostUsage() {
        friendlyNameResourceKey = "all.databaseObjectNames.integrityTenantHostUsage";
    }

    @Override public SchemaTable getSchemaTable() {
        if(schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    @Override public void reinitialize() {
        initSchemaTable();
    }

    private static void initSchemaTable() {
        // The foreign key to TenantHostUsage is marked unique, so each usage row can have at most
        // one integrity row. ModuleEnabled defaults to false and ModuleState defaults to 0.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(INTEGRITYTENANTHOSTUSAGEID, Types.BIGINT, PersistentObject.long0, false, 0, 0, 0, true, true, false),
            TenantHostUsage.getForeignKeyColumn().uniqueKey(),
            new SchemaColumn("ModuleEnabled", Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn("ModuleState", Types.INTEGER, PersistentObject.integer0, false),
        });
    }

    @Override public String getTableName() {
        return TABLE_NAME;
    }

    public Integer getIntegrityTenantHostUsageID() {
        return getPropertyAsInteger(INTEGRITYTENANTHOSTUSAGEID);
    }
}
