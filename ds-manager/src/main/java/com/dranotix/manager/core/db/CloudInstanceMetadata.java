/*
 * Maps one row of cloudinstancemetadata, a single key and value from a cloud instance's metadata,
 * to an object whose values are properties keyed by the column constants. A shared schema table,
 * built in a static block, serves all instances.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * One key and value of the metadata (tags) of a cloud instance, as its account's synchronization
 * read them.
 */
public class CloudInstanceMetadata extends TNPersistentObject
{
    public static final String TABLE_NAME = "cloudinstancemetadata";
    public static final String CLOUDINSTANCEMETADATAID = "CloudInstanceMetadataID";
    public static final String CLOUDINSTANCEID = "CloudInstanceID";
    /**
     * The KEY constant names the column KeyName, so getKey and setKey read and write a property
     * called KeyName.
     */
    public static final String KEY = "KeyName";
    public static final String VALUE = "Value";

    /**
     * Rebuilt for every instance by reinitialize, and on demand by getSchemaTableStatic if it is
     * null.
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
        // CloudInstanceID is a non-null integer that defaults to 0, with no foreign key declared
        // here. The key name holds up to 254 characters and the value up to 2048; both are
        // non-null and default to the empty string.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(CLOUDINSTANCEMETADATAID),
            new SchemaColumn(CLOUDINSTANCEID, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(KEY, Types.VARCHAR, "", false, 254),
            new SchemaColumn(VALUE, Types.VARCHAR, "", false, 2048) });
    }

    public CloudInstanceMetadata()
    {
        // Only the display-name resource key is set; each row's values come from the setters.
        this.friendlyNameResourceKey = "all.databaseObjectNames.cloudInstanceMetadata";
    }

    public Integer getCloudInstanceMetadataID()
    {
        return getPropertyAsInteger(CLOUDINSTANCEMETADATAID);
    }

    public void setCloudInstanceMetadataID(Integer cloudInstanceMetadataID)
    {
        setProperty(CLOUDINSTANCEMETADATAID, cloudInstanceMetadataID);
    }

    public Integer getCloudInstanceID()
    {
        return getPropertyAsInteger(CLOUDINSTANCEID);
    }

    public void setCloudInstanceID(Integer cloudInstanceID)
    {
        setProperty(CLOUDINSTANCEID, cloudInstanceID);
    }

    public String getKey()
    {
        return getPropertyAsString(KEY);
    }

    public void setKey(String key)
    {
        setProperty(KEY, key);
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
