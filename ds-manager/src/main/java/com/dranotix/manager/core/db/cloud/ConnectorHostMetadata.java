/*
 * Maps one row of connectorhostmetadatas: a key, a value and an IsKeyOnly flag attached to a
 * connector host and carrying a HostID column as well. Unlike ConnectorHostGroup, the columns are
 * typed static SchemaColumn constants that both the shared SchemaTable and the typed getProperty
 * and setProperty calls use, so the accessors need no casts. ConnectorHostMetadataPeer queries
 * these rows by the name of HOSTID_COLUMN.
 */
package com.dranotix.manager.core.db.cloud;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * A label (key and value) or network tag (IsKeyOnly, the key alone) of a connector computer.
 */
public class ConnectorHostMetadata extends TNPersistentObject
{
    public static final String TABLE_NAME = "connectorhostmetadatas";
    public static final SchemaColumn<Integer> CONNECTORHOSTMETADATAID = new SchemaColumn<Integer>("ConnectorHostMetadataID");
    /**
     * References connectorhosts.ConnectorHostID with CASCADE and defaults to integer0, while
     * HOSTID_COLUMN below has no foreign key and defaults to null.
     */
    public static final SchemaColumn<Integer> CONNECTORHOSTID_COLUMN = new SchemaColumn<Integer>("ConnectorHostID", Types.INTEGER, PersistentObject.integer0, false).foreignKey("connectorhosts", "ConnectorHostID", SchemaColumn.CASCADE);
    public static final SchemaColumn<Integer> HOSTID_COLUMN = new SchemaColumn<Integer>("HostID", Types.INTEGER, null, true);
    public static final SchemaColumn<String> KEYNAME_COLUMN = new SchemaColumn<String>("KeyName", Types.VARCHAR, "", false, 254);
    /**
     * LONGVARCHAR of SchemaColumn.MAX_SIZE, so a value may be far longer than the 254 characters
     * allowed for KeyName.
     */
    public static final SchemaColumn<String> VALUE_COLUMN = new SchemaColumn<String>("Value", Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE);
    public static final SchemaColumn<Boolean> ISKEYONLY_COLUMN = new SchemaColumn<Boolean>("IsKeyOnly", Types.BOOLEAN, false, false);

    /**
     * Built from the same column constants each time, so a rebuild through reinitialize or
     * getSchemaTableStatic keeps the columns identical for every instance.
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
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            CONNECTORHOSTMETADATAID, CONNECTORHOSTID_COLUMN, HOSTID_COLUMN, KEYNAME_COLUMN, VALUE_COLUMN, ISKEYONLY_COLUMN });
    }

    public ConnectorHostMetadata()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.connectorHostMetadata";
    }

    public Integer getConnectorHostMetadataID()
    {
        return getProperty(CONNECTORHOSTMETADATAID);
    }

    public void setConnectorHostMetadataID(Integer connectorHostMetadataID)
    {
        setProperty(CONNECTORHOSTMETADATAID, connectorHostMetadataID);
    }

    public Integer getConnectorHostID()
    {
        return getProperty(CONNECTORHOSTID_COLUMN);
    }

    public void setConnectorHostID(Integer connectorHostID)
    {
        setProperty(CONNECTORHOSTID_COLUMN, connectorHostID);
    }

    public Integer getHostID()
    {
        return getProperty(HOSTID_COLUMN);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID_COLUMN, hostID);
    }

    public String getKeyName()
    {
        return getProperty(KEYNAME_COLUMN);
    }

    public void setKeyName(String keyName)
    {
        setProperty(KEYNAME_COLUMN, keyName);
    }

    public String getValue()
    {
        return getProperty(VALUE_COLUMN);
    }

    public void setValue(String value)
    {
        setProperty(VALUE_COLUMN, value);
    }

    public boolean getIsKeyOnly()
    {
        Boolean value = getProperty(ISKEYONLY_COLUMN);
        // A null property reads as false, so callers get a primitive; for example, a flag that was
        // never set reports false.
        return value != null && value.booleanValue();
    }

    public void setIsKeyOnly(boolean isKeyOnly)
    {
        // Boxed because the column is typed Boolean; this setter never stores null.
        setProperty(ISKEYONLY_COLUMN, Boolean.valueOf(isKeyOnly));
    }
}
