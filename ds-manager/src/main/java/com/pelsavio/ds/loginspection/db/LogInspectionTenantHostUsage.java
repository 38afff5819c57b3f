/*
 * Stores log inspection usage for one tenant host usage record, as an extension row tied to
 * exactly one such record through a unique foreign key. Each row has a module-enabled flag and a
 * module state. The column layout is held in one static SchemaTable shared by all instances, and
 * reinitialize rebuilds it.
 */
package com.pelsavio.ds.loginspection.db;

import com.dranotix.manager.core.db.TenantHostUsage;
import com.dranotix.manager.core.db.TenantHostUsageExtension;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;

public class LogInspectionTenantHostUsage extends TenantHostUsageExtension {
    private static final long serialVersionUID = 1L;
    public static String TABLE_NAME = "loginspectiontenanthostusages";

    public static String LOGINSPECTIONTENANTHOSTUSAGEID = "LogInspectionTenantHostUsageID";

    private static SchemaTable schemaTable = null;

    static {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable() {
        if (schemaTable == null)
            initSchemaTable();
        return schemaTable;
    }
    
    public void reinitialize() {
        initSchemaTable();
    }
    
    private static void initSchemaTable() {
        // The ID is a BIGINT defaulting to a long zero; ModuleEnabled defaults to false and
        // ModuleState to 0; the tenant host usage key is unique, so one usage record has at most
        // one log inspection row.
        schemaTable = new SchemaTable(TABLE_NAME,
                new SchemaColumn[] {
                        new SchemaColumn(LOGINSPECTIONTENANTHOSTUSAGEID, Types.BIGINT, PersistentObject.long0, false, 0, 0, 0, true, true, false), 
                        TenantHostUsage.getForeignKeyColumn().uniqueKey(),
                        new SchemaColumn("ModuleEnabled", Types.BOOLEAN, Boolean.FALSE, false),
                        new SchemaColumn("ModuleState", Types.INTEGER, PersistentObject.integer0, false)});
    }

    public LogInspectionTenantHostUsage() {
        friendlyNameResourceKey = "all.databaseObjectNames.logInspectionTenantHostUsage";
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    public Integer getLogInspectionTenantHostUsageID() {
        return getPropertyAsInteger(LOGINSPECTIONTENANTHOSTUSAGEID);
    }
}
