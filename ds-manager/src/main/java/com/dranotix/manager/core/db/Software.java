/*
 * Maps rows of the software table, each a product's name, vendor, version and TBUID, to a
 * persistent object. The static SchemaTable is built when the class loads and is rebuilt by
 * reinitialize or when it is found null. The getters and setters read and write the matching
 * columns.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * A software product (vendor, name, version) that vulnerabilities affect.
 */
public class Software extends TNPersistentObject
{
    public static final String TABLE_NAME = "software";
    public static final String SOFTWAREID = "SoftwareID";
    public static final String TBUID = "TBUID";
    public static final String NAME = "Name";
    public static final String VENDOR = "Vendor";
    public static final String VERSION = "Version";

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
        // SoftwareID uses the one-argument SchemaColumn form. Every other column is a NOT NULL
        // VARCHAR(254) that defaults to "".
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(SOFTWAREID),
            new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(VENDOR, Types.VARCHAR, "", false, 254),
            new SchemaColumn(VERSION, Types.VARCHAR, "", false, 254) });
    }

    public Software()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.software";
    }

    /**
     * The ID is an Integer, unlike SmartFolder's Long.
     */
    public Integer getSoftwareID()
    {
        return getPropertyAsInteger(SOFTWAREID);
    }

    public void setSoftwareID(Integer softwareID)
    {
        setProperty(SOFTWAREID, softwareID);
    }

    public String getTBUID()
    {
        return getPropertyAsString(TBUID);
    }

    public void setTBUID(String tBUID)
    {
        setProperty(TBUID, tBUID);
    }

    public String getName()
    {
        return getPropertyAsString(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    public String getVendor()
    {
        return getPropertyAsString(VENDOR);
    }

    public void setVendor(String vendor)
    {
        setProperty(VENDOR, vendor);
    }

    public String getVersion()
    {
        return getPropertyAsString(VERSION);
    }

    public void setVersion(String version)
    {
        setProperty(VERSION, version);
    }

    public String toString()
    {
        // Returns the name alone, without vendor or version, and it may be null.
        return getName();
    }
}
