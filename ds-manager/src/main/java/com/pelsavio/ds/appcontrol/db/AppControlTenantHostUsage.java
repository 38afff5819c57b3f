/*
 * Maps the App Control extension row of a tenant host usage record. The schema holds a BIGINT key,
 * a unique foreign key to the tenant host usage table, a ModuleEnabled flag defaulting to false
 * and a ModuleState integer defaulting to zero. Only the key has a getter in this class.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.manager.core.db.TenantHostUsage;
import com.dranotix.manager.core.db.TenantHostUsageExtension;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;

public class AppControlTenantHostUsage extends TenantHostUsageExtension {
    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "appcontroltenanthostusages";

    public static final SchemaColumn<Long> APPCONTROLTENANTHOSTUSAGEID = new SchemaColumn<>("AppControlTenantHostUsageID", Types.BIGINT, PersistentObject.long0, false, 0, 0, 0, true, true, false);

    /**
     * The static initializer builds it, getSchemaTable rebuilds it when it is null, and
     * reinitialize rebuilds it on demand.
     */
    private static SchemaTable schemaTable;

    static {
        initSchemaTable();
    }

    @Override
    public SchemaTable getSchemaTable() {
        if(schemaTable == null)
            initSchemaTable();
        return schemaTable;
    }

    @Override
    public void reinitialize() { initSchemaTable(); }

    private static void initSchemaTable() {
        // The foreign key is marked unique, so each tenant host usage has at most one extension
        // row; the two module columns are declared inline with non-null defaults.
        schemaTable = new SchemaTable(TABLE_NAME, APPCONTROLTENANTHOSTUSAGEID, TenantHostUsage.getForeignKeyColumn().uniqueKey(),
                new SchemaColumn<>("ModuleEnabled", Types.BOOLEAN, false, false),
                new SchemaColumn<>("ModuleState", Types.INTEGER, PersistentObject.integer0, false));
    }

    @Override
    public String getTableName() { return TABLE_NAME; }

    public Long getAppControlTenantHostUsageID() { return getProperty(APPCONTROLTENANTHOSTUSAGEID); }

    public AppControlTenantHostUsage() {
        this.friendlyNameResourceKey = "all.databaseObjectNames.appControlTenantHostUsage";
    }
}
