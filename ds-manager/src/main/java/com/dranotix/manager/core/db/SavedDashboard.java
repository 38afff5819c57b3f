/*
 * Maps one row of the saveddashboards table to a persistent object: a static SchemaTable lists its
 * columns, types, defaults and sizes, and the getters and setters read and write the matching
 * named properties. The table is built once when the class loads and rebuilt by reinitialize, and
 * every instance reads the same static copy through getSchemaTable. validate checks the name
 * before the object is stored.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.PlatformResources;

/**
 * A dashboard an administrator saved under a name: the widgets' layout and those open, the time
 * scale, and the computer (HostFilter with the group, computer, policy or smart folder) and tag
 * filters of the widgets.
 */
public class SavedDashboard extends TNPersistentObject
{
    /**
     * Table name, also used by SavedDashboardPeer to address deletes.
     */
    public static final String TABLE_NAME = "saveddashboards";
    /**
     * These column names key the properties in the getProperty and setProperty calls and in the
     * SchemaTable, so renaming one changes the database column it maps to.
     */
    public static final String SAVEDDASHBOARDID = "SavedDashboardID";
    public static final String ADMINISTRATORID = "AdministratorID";
    public static final String NAME = "Name";
    public static final String LAYOUT = "Layout";
    public static final String OPENEDWIDGETS = "OpenedWidgets";
    public static final String TIMESCALE = "Timescale";
    public static final String HOSTFILTER = "HostFilter";
    public static final String HOSTGROUPID = "HostGroupID";
    public static final String HOSTID = "HostID";
    public static final String SECURITYPROFILEID = "SecurityProfileID";
    public static final String SMARTFOLDERID = "SmartFolderID";
    public static final String TAGFILTER = "TagFilter";
    public static final String TAGSTRING = "TagString";

    /**
     * Shared by every instance; replaced wholesale each time initSchemaTable runs.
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
        // Rebuilds the static table for all instances, not just this one.
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // The declarations here define the stored shape: AdministratorID is a non-nullable foreign
        // key to administrators.AdministratorID declared with CASCADE, Name holds at most 254
        // characters, the text columns default to "" and are declared not nullable, and
        // HostFilter, HostGroupID, HostID, SecurityProfileID, SmartFolderID and TagFilter default
        // to null and are nullable, so a dashboard can leave any of them unset. SmartFolderID is
        // BIGINT, matching its Long accessors.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(SAVEDDASHBOARDID),
            new SchemaColumn(ADMINISTRATORID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("administrators", "AdministratorID", SchemaColumn.CASCADE),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(LAYOUT, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE),
            new SchemaColumn(OPENEDWIDGETS, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE),
            new SchemaColumn(TIMESCALE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(HOSTFILTER, Types.INTEGER, null, true),
            new SchemaColumn(HOSTGROUPID, Types.INTEGER, null, true),
            new SchemaColumn(HOSTID, Types.INTEGER, null, true),
            new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, null, true),
            new SchemaColumn(SMARTFOLDERID, Types.BIGINT, null, true),
            new SchemaColumn(TAGFILTER, Types.INTEGER, null, true),
            new SchemaColumn(TAGSTRING, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE) });
    }

    public SavedDashboard()
    {
        // Resource key of the name shown for this kind of object.
        this.friendlyNameResourceKey = "all.databaseObjectNames.savedDashboard";
    }

    public Integer getSavedDashboardID()
    {
        return getPropertyAsInteger(SAVEDDASHBOARDID);
    }

    public void setSavedDashboardID(Integer savedDashboardID)
    {
        setProperty(SAVEDDASHBOARDID, savedDashboardID);
    }

    public Integer getAdministratorID()
    {
        return getPropertyAsInteger(ADMINISTRATORID);
    }

    public void setAdministratorID(Integer administratorID)
    {
        setProperty(ADMINISTRATORID, administratorID);
    }

    public String getName()
    {
        return getPropertyAsString(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    public String getLayout()
    {
        return getPropertyAsString(LAYOUT);
    }

    public void setLayout(String layout)
    {
        setProperty(LAYOUT, layout);
    }

    public String getOpenedWidgets()
    {
        return getPropertyAsString(OPENEDWIDGETS);
    }

    public void setOpenedWidgets(String openedWidgets)
    {
        setProperty(OPENEDWIDGETS, openedWidgets);
    }

    public int getTimescale()
    {
        Integer value = getPropertyAsInteger(TIMESCALE);
        // Turns a missing Timescale into 0, the column's default, so callers get a primitive
        // without a null check.
        return value == null ? 0 : value;
    }

    public void setTimescale(int timescale)
    {
        setProperty(TIMESCALE, timescale);
    }

    /**
     * The dashboard's computer filter (HostFilter type), null when the dashboard keeps the
     * current one.
     */
    public Integer getHostFilter()
    {
        // Read as Integer so the nullable column's null reaches the caller unchanged.
        return getPropertyAsInteger(HOSTFILTER);
    }

    public void setHostFilter(Integer hostFilter)
    {
        setProperty(HOSTFILTER, hostFilter);
    }

    public Integer getHostGroupID()
    {
        return getPropertyAsInteger(HOSTGROUPID);
    }

    public void setHostGroupID(Integer hostGroupID)
    {
        setProperty(HOSTGROUPID, hostGroupID);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public Integer getSecurityProfileID()
    {
        return getPropertyAsInteger(SECURITYPROFILEID);
    }

    public void setSecurityProfileID(Integer securityProfileID)
    {
        setProperty(SECURITYPROFILEID, securityProfileID);
    }

    public Long getSmartFolderID()
    {
        // Read as Long because the column is BIGINT.
        return getPropertyAsLong(SMARTFOLDERID);
    }

    public void setSmartFolderID(Long smartFolderID)
    {
        setProperty(SMARTFOLDERID, smartFolderID);
    }

    /**
     * The dashboard's tag filter type, null when the dashboard keeps the current one.
     */
    public Integer getTagFilter()
    {
        // Like getHostFilter, returns the raw nullable column value with no default applied.
        return getPropertyAsInteger(TAGFILTER);
    }

    public void setTagFilter(Integer tagFilter)
    {
        setProperty(TAGFILTER, tagFilter);
    }

    public String getTagString()
    {
        return getPropertyAsString(TAGSTRING);
    }

    public void setTagString(String tagString)
    {
        setProperty(TAGSTRING, tagString);
    }

    public void validate()
        throws ValidationException
    {
        // Rejects null, empty and whitespace-only names: "   " trims to "" and fails here before
        // isValidName runs.
        if (getName() == null || getName().trim().isEmpty())
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        // Any other name failing isValidName is reported as too long, with 254 (the Name column's
        // size) as the limit in the message.
        if (!ValidationUtilities.isValidName(getName()))
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
    }
}
