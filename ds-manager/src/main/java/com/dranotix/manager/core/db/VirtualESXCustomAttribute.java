/*
 * Maps one row of the virtualesxcustomattributes table to a name/value pair that belongs to a
 * VirtualESX row through VirtualESXID. The SchemaTable is static and shared by every instance: the
 * static initializer builds it when the class loads, reinitialize rebuilds it, and
 * getSchemaTableStatic builds it again if the field is ever null. Each accessor reads or writes a
 * base-class property keyed by a column-name constant, so changing a constant changes the column
 * that accessor maps to.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * A vCenter custom attribute (name and value) of an ESXi server record.
 */
public class VirtualESXCustomAttribute extends TNPersistentObject
{
    public static final String TABLE_NAME = "virtualesxcustomattributes";
    public static final String VIRTUALESXCUSTOMATTRIBUTEID = "VirtualESXCustomAttributeID";
    public static final String VIRTUALESXID = "VirtualESXID";
    public static final String NAME = "Name";
    public static final String VALUE = "Value";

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
        // Builds the schema again only when the field is null; otherwise every caller gets the
        // same shared instance.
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
        // Name is capped at 254 characters, but Value uses the unbounded long-text type, so long
        // attribute values fit. VirtualESXID is not nullable and defaults to integer0. Its foreign
        // key to virtualesxs is declared CASCADE, so these rows follow their parent row.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(VIRTUALESXCUSTOMATTRIBUTEID),
            new SchemaColumn(VIRTUALESXID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("virtualesxs", "VirtualESXID", SchemaColumn.CASCADE),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(VALUE, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE) });
    }

    public VirtualESXCustomAttribute()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.virtualESXCustomAttribute";
    }

    public Integer getVirtualESXCustomAttributeID()
    {
        return getPropertyAsInteger(VIRTUALESXCUSTOMATTRIBUTEID);
    }

    public void setVirtualESXCustomAttributeID(Integer virtualESXCustomAttributeID)
    {
        setProperty(VIRTUALESXCUSTOMATTRIBUTEID, virtualESXCustomAttributeID);
    }

    public Integer getVirtualESXID()
    {
        return getPropertyAsInteger(VIRTUALESXID);
    }

    public void setVirtualESXID(Integer virtualESXID)
    {
        setProperty(VIRTUALESXID, virtualESXID);
    }

    public String getName()
    {
        return getPropertyAsString(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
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
