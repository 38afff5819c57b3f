/*
 * Maps a row of the hostbridges table: an ID, the owning computer's host key, the name the agent
 * reported and an optional display name. Like the other table classes, it keeps one shared schema
 * table, built when the class loads. getSummaryDisplayName picks the display name when it is
 * non-empty, and toString returns the same choice. validate checks only the length of the display
 * name.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;

/**
 * A network bridge that a computer's agent reported: the interfaces it joins are the
 * HostInterface rows with its HostBridgeID. An administrator may give it a display name.
 */
public class HostBridge extends TNPersistentObject
{
    public static final String TABLE_NAME = "hostbridges";
    public static final String HOSTBRIDGEID = "HostBridgeID";
    public static final String HOSTID = "HostID";
    public static final String NAME = "Name";
    public static final String DISPLAYNAME = "DisplayName";

    /**
     * One icon shared by every bridge; getIcon resolves its effective path.
     */
    public static final AssetPath ICON_BRIDGE = new AssetPath(CoreNamespace.CNS, "images/icons/bridge.svg");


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
        // The host column and its foreign key come from DatabaseManager. NAME is marked as the
        // naming column; DISPLAYNAME is not.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(HOSTBRIDGEID),
            DatabaseManager.getHostForeignKeyColumn(),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).naming(),
            new SchemaColumn(DISPLAYNAME, Types.VARCHAR, "", false, 254) });
    }

    public HostBridge()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.hostBridge";
    }

    public Integer getHostBridgeID()
    {
        return getPropertyAsInteger(HOSTBRIDGEID);
    }

    public void setHostBridgeID(Integer hostBridgeID)
    {
        setProperty(HOSTBRIDGEID, hostBridgeID);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public String getName()
    {
        return getPropertyAsString(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    public String getDisplayName()
    {
        return getPropertyAsString(DISPLAYNAME);
    }

    public void setDisplayName(String displayName)
    {
        setProperty(DISPLAYNAME, displayName);
    }


    public String getIcon()
    {
        return ICON_BRIDGE.getEffectivePath();
    }

    /**
     * The display name, or the name the agent reported when there is none.
     */
    public String getSummaryDisplayName()
    {
        String displayName = getDisplayName();
        // An empty display name counts as absent: a bridge reported as "br0" with display name ""
        // shows "br0".
        return displayName == null || displayName.length() == 0 ? getName() : displayName;
    }

    public void validate()
        throws ValidationException
    {
        // Only the display name is length-checked, and a null display name passes. The reported
        // name is not checked here.
        if (getDisplayName() != null && getDisplayName().length() > 254)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
    }

    public String toString()
    {
        return getSummaryDisplayName();
    }
}
