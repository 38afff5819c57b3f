/*
 * Maps one row of administratorrolehosts, which links an administrator role to a host. A single
 * static SchemaTable describes the columns for all instances. It is built when the class loads and
 * rebuilt by reinitialize, or by getSchemaTableStatic when it finds it null. Getters and setters
 * read and write properties keyed by the column-name constants. The constructor marks each
 * instance as a bridge and sets resource keys for both ends and for its friendly name.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.api.DatabaseManager;

/**
 * Bridge row: one computer in the scope of an administrator role.
 */
public class AdministratorRoleHost extends TNPersistentObject
{
    public static final String TABLE_NAME = "administratorrolehosts";
    public static final String ADMINISTRATORROLEHOSTID = "AdministratorRoleHostID";
    public static final String ADMINISTRATORROLEID = "AdministratorRoleID";
    public static final String HOSTID = "HostID";

    /**
     * Shared by all instances, and each init replaces it whole.
     */
    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

    /**
     * Rebuilds the table if it is null, so the caller gets a freshly built SchemaTable instead of
     * null.
     */
    public static SchemaTable getSchemaTableStatic()
    {
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Called on any instance, this rebuilds the shared static schema, which every instance then
     * sees.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // The role column has the default PersistentObject.integer0 and a cascading foreign key to
        // administratorroles. The host column is taken from DatabaseManager instead of being built
        // here.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(ADMINISTRATORROLEHOSTID),
            new SchemaColumn(ADMINISTRATORROLEID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("administratorroles", "AdministratorRoleID", SchemaColumn.CASCADE),
            DatabaseManager.getHostForeignKeyColumn() });
    }

    public AdministratorRoleHost()
    {
        // These flags and keys describe the row as a bridge from a role to a host, for display by
        // name.
        this.bridge = true;
        this.bridgeFrom = "all.databaseObjectNames.administratorRole";
        this.bridgeTo = "all.databaseObjectNames.host";
        this.friendlyNameResourceKey = "all.databaseObjectNames.administratorRoleHost";
    }

    public Integer getAdministratorRoleHostID()
    {
        // Reads the property under the column constant; the matching setter writes the same key.
        return getPropertyAsInteger(ADMINISTRATORROLEHOSTID);
    }

    public void setAdministratorRoleHostID(Integer administratorRoleHostID)
    {
        setProperty(ADMINISTRATORROLEHOSTID, administratorRoleHostID);
    }

    public Integer getAdministratorRoleID()
    {
        return getPropertyAsInteger(ADMINISTRATORROLEID);
    }

    public void setAdministratorRoleID(Integer administratorRoleID)
    {
        setProperty(ADMINISTRATORROLEID, administratorRoleID);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }
}
