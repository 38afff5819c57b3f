/*
 * Maps rows of securityprofilesystemsettings, each pairing one policy with one system setting and
 * holding the value as text. The static SchemaTable is built when the class loads and is rebuilt
 * by reinitialize or when it is found null. The constructor marks the object as a bridge from
 * SecurityProfileID to SystemSettingID. Both foreign keys are required and cascade on delete.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * A policy's own value of a host setting, overriding what the policy inherits from its parent
 * policy or the system. Deleting the policy or the setting deletes it.
 */
public class SecurityProfileSystemSetting extends TNPersistentObject
{
    public static final String TABLE_NAME = "securityprofilesystemsettings";
    public static final String SECURITYPROFILESYSTEMSETTINGID = "SecurityProfileSystemSettingID";
    public static final String SECURITYPROFILEID = "SecurityProfileID";
    public static final String SYSTEMSETTINGID = "SystemSettingID";
    public static final String VALUE = "Value";

    /**
     * Shared by every instance. getSchemaTable and getSchemaTableStatic return the same object.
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
        // Value is LONGVARCHAR up to MAX_SIZE, nullable with default "". The accessors below map
        // null to "" in both directions.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(SECURITYPROFILESYSTEMSETTINGID),
            new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, null, false).foreignKey("securityprofiles", "SecurityProfileID", SchemaColumn.CASCADE),
            new SchemaColumn(SYSTEMSETTINGID, Types.INTEGER, null, false).foreignKey("systemsettings", "SystemSettingID", SchemaColumn.CASCADE),
            new SchemaColumn(VALUE, Types.LONGVARCHAR, "", true, SchemaColumn.MAX_SIZE) });
    }

    /**
     * The bridge fields name SecurityProfileID as the from column and SystemSettingID as the to
     * column.
     */
    public SecurityProfileSystemSetting()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.securityProfileSystemSetting";
        this.bridge = true;
        this.bridgeFrom = SECURITYPROFILEID;
        this.bridgeTo = SYSTEMSETTINGID;
    }

    public Integer getSecurityProfileSystemSettingID()
    {
        return getPropertyAsInteger(SECURITYPROFILESYSTEMSETTINGID);
    }

    public Integer getSecurityProfileID()
    {
        return getPropertyAsInteger(SECURITYPROFILEID);
    }

    public void setSecurityProfileID(Integer securityProfileID)
    {
        setProperty(SECURITYPROFILEID, securityProfileID);
    }

    public Integer getSystemSettingID()
    {
        return getPropertyAsInteger(SYSTEMSETTINGID);
    }

    public void setSystemSettingID(Integer systemSettingID)
    {
        setProperty(SYSTEMSETTINGID, systemSettingID);
    }

    /**
     * The value; never null.
     */
    public String getValue()
    {
        String value = getPropertyAsString(VALUE);
        // A NULL stored in the column reads as "", so callers need no null check.
        return value == null ? "" : value;
    }

    public void setValue(String value)
    {
        // Passing null stores "", so a cleared value is kept as empty text rather than NULL.
        setProperty(VALUE, value == null ? "" : value);
    }
}
