/*
 * Maps one row of administratorrolehostgroups, which links an administrator role to a host group.
 * Its layout is kept in one static SchemaTable shared by all instances. That table is built when
 * the class loads, and again by reinitialize or by getSchemaTableStatic when it finds it null.
 * Property getters and setters use the column constants as keys. The constructor marks each
 * instance as a bridge from a role to a host group and sets its resource keys.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * Bridge row: one host group in the scope of an administrator role. A null host group ID stands for
 * the root group (the computers in no group).
 */
public class AdministratorRoleHostGroup extends TNPersistentObject
{
    public static final String TABLE_NAME = "administratorrolehostgroups";
    public static final String ADMINISTRATORROLEHOSTGROUPID = "AdministratorRoleHostGroupID";
    public static final String ADMINISTRATORROLEID = "AdministratorRoleID";
    public static final String HOSTGROUPID = "HostGroupID";

    /**
     * Shared by all instances, and replaced whole by each init.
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

    public static SchemaTable getSchemaTableStatic()
    {
        if (schemaTable == null)
        {
            // Lazily rebuilt, so callers get a built table instead of null.
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize()
    {
        // Rebuilds the static schema used by every instance, not only this one.
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // The role column defaults to PersistentObject.integer0 and cascades from
        // administratorroles. HOSTGROUPID is declared with a null default and true as its last
        // flag, which allows the null root-group value, and it cascades from hostgroups.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(ADMINISTRATORROLEHOSTGROUPID),
            new SchemaColumn(ADMINISTRATORROLEID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("administratorroles", "AdministratorRoleID", SchemaColumn.CASCADE),
            new SchemaColumn<Integer>(HOSTGROUPID, Types.INTEGER, null, true).foreignKey("hostgroups", "HostGroupID", SchemaColumn.CASCADE) });
    }

    public AdministratorRoleHostGroup()
    {
        // Bridge flags and resource keys name the two linked objects and this link for display.
        this.bridge = true;
        this.bridgeFrom = "all.databaseObjectNames.administratorRole";
        this.bridgeTo = "all.databaseObjectNames.hostGroup";
        this.friendlyNameResourceKey = "all.databaseObjectNames.administratorRoleHostGroup";
    }

    public Integer getAdministratorRoleHostGroupID()
    {
        return getPropertyAsInteger(ADMINISTRATORROLEHOSTGROUPID);
    }

    public void setAdministratorRoleHostGroupID(Integer administratorRoleHostGroupID)
    {
        setProperty(ADMINISTRATORROLEHOSTGROUPID, administratorRoleHostGroupID);
    }

    public Integer getAdministratorRoleID()
    {
        return getPropertyAsInteger(ADMINISTRATORROLEID);
    }

    public void setAdministratorRoleID(Integer administratorRoleID)
    {
        setProperty(ADMINISTRATORROLEID, administratorRoleID);
    }

    public Integer getHostGroupID()
    {
        // Null here is a real value, not a missing row, so unboxing it without a check throws
        // NullPointerException.
        return getPropertyAsInteger(HOSTGROUPID);
    }

    public void setHostGroupID(Integer hostGroupID)
    {
        setProperty(HOSTGROUPID, hostGroupID);
    }
}
