/*
 * Maps one row of administratorsettingvalues: one administrator's own value for one administrator
 * setting, held as long text. The column layout is built into a static SchemaTable when the class
 * loads, and every instance shares it. The accessors read and write columns by name through the
 * inherited property map. Unlike the role link classes, this class does not set the bridge fields,
 * although it links two tables.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * The value one administrator has set for an administrator setting. An administrator without a row
 * has the setting's default.
 */
public class AdministratorSettingValue extends TNPersistentObject
{
    public static final String TABLE_NAME = "administratorsettingvalues";
    public static final String ADMINISTRATORSETTINGVALUEID = "AdministratorSettingValueID";
    public static final String ADMINISTRATORSETTINGID = "AdministratorSettingID";
    public static final String ADMINISTRATORID = "AdministratorID";
    public static final String VALUE = "Value";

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
        // Both link columns are non-null integers that default to integer0, with CASCADE foreign
        // keys to administratorsettings and administrators. Value is non-null text of MAX_SIZE
        // with an empty default.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(ADMINISTRATORSETTINGVALUEID),
            new SchemaColumn(ADMINISTRATORSETTINGID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("administratorsettings", "AdministratorSettingID", SchemaColumn.CASCADE),
            new SchemaColumn(ADMINISTRATORID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("administrators", "AdministratorID", SchemaColumn.CASCADE),
            new SchemaColumn(VALUE, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE) });
    }

    public AdministratorSettingValue()
    {
        // Only the friendly-name resource key is set here.
        this.friendlyNameResourceKey = "all.databaseObjectNames.administratorSettingValue";
    }

    public Integer getAdministratorSettingValueID()
    {
        return getPropertyAsInteger(ADMINISTRATORSETTINGVALUEID);
    }

    public void setAdministratorSettingValueID(Integer administratorSettingValueID)
    {
        setProperty(ADMINISTRATORSETTINGVALUEID, administratorSettingValueID);
    }

    public Integer getAdministratorSettingID()
    {
        return getPropertyAsInteger(ADMINISTRATORSETTINGID);
    }

    public void setAdministratorSettingID(Integer administratorSettingID)
    {
        setProperty(ADMINISTRATORSETTINGID, administratorSettingID);
    }

    /**
     * Together with AdministratorSettingID, this column tells which administrator's value for
     * which setting the row holds.
     */
    public Integer getAdministratorID()
    {
        return getPropertyAsInteger(ADMINISTRATORID);
    }

    public void setAdministratorID(Integer administratorID)
    {
        setProperty(ADMINISTRATORID, administratorID);
    }

    public String getValue()
    {
        return getPropertyAsString(VALUE);
    }

    public void setValue(String value)
    {
        setProperty(VALUE, value);
    }
}
