/*
 * Maps one row of the virtualvmcustomattributes table to a name/value pair that belongs to a
 * VirtualVM row through VirtualVMID. A static SchemaTable shared by all instances is built when
 * the class loads, rebuilt by reinitialize, and rebuilt on demand by getSchemaTableStatic if the
 * field is null. The accessors read and write base-class properties keyed by the column constants,
 * so a renamed constant moves the mapping to another column.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * A vCenter custom attribute (name and value) of a virtual machine record.
 */
public class VirtualVMCustomAttribute extends TNPersistentObject
{
    public static final String TABLE_NAME = "virtualvmcustomattributes";
    public static final String VIRTUALVMCUSTOMATTRIBUTEID = "VirtualVMCustomAttributeID";
    public static final String VIRTUALVMID = "VirtualVMID";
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
        // Builds the schema again only when the field is null, so callers never get null;
        // otherwise the shared instance is returned.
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
        // VirtualVMID is not nullable and defaults to integer0. Its foreign key to virtualvms is
        // declared CASCADE, so these rows follow their virtual machine row. Name is limited to 254
        // characters, while Value has no fixed limit.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(VIRTUALVMCUSTOMATTRIBUTEID),
            new SchemaColumn(VIRTUALVMID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("virtualvms", "VirtualVMID", SchemaColumn.CASCADE),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(VALUE, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE) });
    }

    public VirtualVMCustomAttribute()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.virtualVMCustomAttribute";
    }

    public Integer getVirtualVMCustomAttributeID()
    {
        return getPropertyAsInteger(VIRTUALVMCUSTOMATTRIBUTEID);
    }

    public void setVirtualVMCustomAttributeID(Integer virtualVMCustomAttributeID)
    {
        setProperty(VIRTUALVMCUSTOMATTRIBUTEID, virtualVMCustomAttributeID);
    }

    public Integer getVirtualVMID()
    {
        return getPropertyAsInteger(VIRTUALVMID);
    }

    public void setVirtualVMID(Integer virtualVMID)
    {
        setProperty(VIRTUALVMID, virtualVMID);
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
