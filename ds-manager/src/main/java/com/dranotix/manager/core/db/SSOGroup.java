package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.util.UserUtilities;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;

/**
 * A group of the user directory whose members become administrators (directory synchronization):
 * the group (its name and directory GUID), whether it is synchronized (Selected, SyncType 0 not
 * synchronized), the role its members get (RoleID), its priority among the groups (when a user is in
 * several) and whether new accounts start locked.
 */
public class SSOGroup extends TNPersistentObject
{
    public static final String TABLE_NAME = "ssogroups";
    public static final String SSOGROUPID = "SSOGroupID";
    public static final String NAME = "Name";
    public static final String UNIQUEID = "UniqueID";
    public static final String SELECTED = "Selected";
    public static final String SYNCTYPE = "SyncType";
    public static final String PRIORITY = "Priority";
    public static final String ROLEID = "RoleID";
    public static final String LOCKACCOUNT = "LockAccount";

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
            new SchemaColumn(SSOGROUPID),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(UNIQUEID, Types.VARBINARY, null, true, 254),
            new SchemaColumn(SELECTED, Types.BOOLEAN, false, false),
            new SchemaColumn(SYNCTYPE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(PRIORITY, Types.INTEGER, null, true),
            new SchemaColumn(ROLEID, Types.INTEGER, null, true),
            new SchemaColumn(LOCKACCOUNT, Types.BOOLEAN, false, false) });
    }

    public SSOGroup()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.sSOGroup";
    }

    public Integer getSSOGroupID()
    {
        return getPropertyAsInteger(SSOGROUPID);
    }

    public void setSSOGroupID(Integer sSOGroupID)
    {
        setProperty(SSOGROUPID, sSOGroupID);
    }

    public String getName()
    {
        return getPropertyAsString(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    public Integer getPriority()
    {
        return getPropertyAsInteger(PRIORITY);
    }

    public void setPriority(Integer priority)
    {
        setProperty(PRIORITY, priority);
    }

    public Integer getRoleID()
    {
        return getPropertyAsInteger(ROLEID);
    }

    public void setRoleID(Integer roleID)
    {
        setProperty(ROLEID, roleID);
    }

    public byte[] getUniqueID()
    {
        Object value = getProperty(UNIQUEID);
        return value instanceof byte[] ? (byte[])value : null;
    }

    public void setUniqueID(byte[] uniqueID)
    {
        setProperty(UNIQUEID, uniqueID);
    }

    /**
     * The directory GUID as text (the key of the group in the forms).
     */
    public String getUniqueIDString()
    {
        return getUniqueID() == null ? "" : UserUtilities.encodeGUID(getUniqueID());
    }

    public boolean getSelected()
    {
        Boolean value = getPropertyAsBoolean(SELECTED);
        return value != null && value.booleanValue();
    }

    public void setSelected(boolean selected)
    {
        setProperty(SELECTED, Boolean.valueOf(selected));
    }

    public int getSyncType()
    {
        Integer value = getPropertyAsInteger(SYNCTYPE);
        return value == null ? 0 : value.intValue();
    }

    public void setSyncType(int syncType)
    {
        setProperty(SYNCTYPE, Integer.valueOf(syncType));
    }

    public boolean isLockAccount()
    {
        Boolean value = getPropertyAsBoolean(LOCKACCOUNT);
        return value != null && value.booleanValue();
    }

    public void setLockAccount(boolean lockAccount)
    {
        setProperty(LOCKACCOUNT, Boolean.valueOf(lockAccount));
    }

    /**
     * A synchronized group must give its members a role.
     */
    public void validate()
        throws ValidationException
    {
        if (getName() == null || getName().trim().isEmpty())
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        if (getSelected() && getSyncType() != 0 && getRoleID() == null)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.ssoGroupRoleRequired"));
        }
    }

    public String toString()
    {
        return getName();
    }
}
