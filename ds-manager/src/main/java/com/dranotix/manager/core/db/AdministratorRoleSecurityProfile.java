/*
 * Maps one row of administratorrolesecurityprofiles, which links an administrator role to a
 * security profile, and marks the row as a bridge between those two kinds. The schema is held in a
 * static SchemaTable that is built when the class loads and shared by every instance. The
 * accessors go through the inherited property map by column name. The role column is declared
 * here, while the security profile column comes ready-made from DatabaseManager.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.api.DatabaseManager;

/**
 * Bridge row: one policy in the scope of an administrator role.
 */
public class AdministratorRoleSecurityProfile extends TNPersistentObject
{
    public static final String TABLE_NAME = "administratorrolesecurityprofiles";
    public static final String ADMINISTRATORROLESECURITYPROFILEID = "AdministratorRoleSecurityProfileID";
    public static final String ADMINISTRATORROLEID = "AdministratorRoleID";
    public static final String SECURITYPROFILEID = "SecurityProfileID";

    /**
     * Every instance shares this table, and reinitialize rebuilds it for all of them.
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
        // The role column is a non-null integer that defaults to integer0, with a CASCADE foreign
        // key to administratorroles.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(ADMINISTRATORROLESECURITYPROFILEID),
            new SchemaColumn(ADMINISTRATORROLEID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("administratorroles", "AdministratorRoleID", SchemaColumn.CASCADE),
            DatabaseManager.getSecurityProfileForeignKeyColumn() });
    }

    public AdministratorRoleSecurityProfile()
    {
        this.bridge = true;
        // These are resource keys that name the two linked kinds.
        this.bridgeFrom = "all.databaseObjectNames.administratorRole";
        this.bridgeTo = "all.databaseObjectNames.securityProfile";
        this.friendlyNameResourceKey = "all.databaseObjectNames.administratorRoleSecurityProfile";
    }

    public Integer getAdministratorRoleSecurityProfileID()
    {
        return getPropertyAsInteger(ADMINISTRATORROLESECURITYPROFILEID);
    }

    public void setAdministratorRoleSecurityProfileID(Integer administratorRoleSecurityProfileID)
    {
        setProperty(ADMINISTRATORROLESECURITYPROFILEID, administratorRoleSecurityProfileID);
    }

    public Integer getAdministratorRoleID()
    {
        return getPropertyAsInteger(ADMINISTRATORROLEID);
    }

    public void setAdministratorRoleID(Integer administratorRoleID)
    {
        setProperty(ADMINISTRATORROLEID, administratorRoleID);
    }

    /**
     * The accessors use SECURITYPROFILEID, so they reach the DatabaseManager column only while
     * that column carries this name.
     */
    public Integer getSecurityProfileID()
    {
        return getPropertyAsInteger(SECURITYPROFILEID);
    }

    public void setSecurityProfileID(Integer securityProfileID)
    {
        setProperty(SECURITYPROFILEID, securityProfileID);
    }
}
