/*
 * Maps one row of the administratorroles table onto a persistent object whose fields live in the
 * inherited property map under the column-name constants. A schema table shared by every instance
 * is built once when the class loads. The getters and setters read and write those properties. The
 * list methods build Criteria over the role's bridge tables and run peer selects filtered by this
 * role's ID. validate checks name and description lengths, and the audit methods record create,
 * update and delete system events. getSummaryURN returns an empty string until
 * populateSummaryFields has run.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A role that administrators are given: the rights it grants (administratorrolerights) and the
 * computers and policies it reaches, all of them or the hosts, host groups and policies in its bridge
 * tables. A delegate role may only manage users whose role is equal or lesser. ReadOnly marks the
 * built-in roles, which cannot be changed.
 */
public class AdministratorRole extends TNPersistentObject
{
    /**
     * Each constant serves both as the schema column name and as the property key passed to
     * getProperty and setProperty, so the two must stay identical.
     */
    public static final String TABLE_NAME = "administratorroles";
    public static final String ADMINISTRATORROLEID = "AdministratorRoleID";
    public static final String TBUID = "TBUID";
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String READONLY = "ReadOnly";
    public static final String DELEGATE = "Delegate";
    public static final String ALLHOSTS = "AllHosts";
    public static final String ALLSECURITYPROFILES = "AllSecurityProfiles";
    public static final String ALLOWGUI = "AllowGUI";
    public static final String ALLOWWEBSERVICE = "AllowWebService";

    /**
     * TBUID of the built-in role that has every right on every computer and policy.
     */
    public static final String FULL_ACCESS_TBUID = "FULL_ACCESS_ROLE";
    /**
     * TBUID of the built-in role that may look at everything and change nothing.
     */
    public static final String READ_ONLY_TBUID = "READ_ONLY_ROLE";

    /**
     * Held only in this field and not among the schema columns, so it is computed per object
     * rather than loaded with the row.
     */
    private String summaryURN = "";


    /**
     * Static, so every AdministratorRole instance shares one schema definition.
     */
    private static SchemaTable schemaTable;

    /**
     * Builds the schema when the class is loaded, before any instance calls getSchemaTable.
     */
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
        // Builds the table on first use if it has not been built yet, so callers never receive
        // null.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Replaces the static table, so the rebuilt schema applies to every instance, not only this
     * one.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // Name is the unique and naming column, and its 254 length is the limit validate reports.
        // ReadOnly and Delegate are declared with FALSE. The two scope flags and the two access
        // flags are declared with TRUE, so a role that does not set them reaches all computers and
        // policies through both interfaces.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(ADMINISTRATORROLEID),
            new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).uniqueKey().naming(),
            new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH),
            new SchemaColumn(READONLY, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(DELEGATE, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(ALLHOSTS, Types.BOOLEAN, Boolean.TRUE, false),
            new SchemaColumn(ALLSECURITYPROFILES, Types.BOOLEAN, Boolean.TRUE, false),
            new SchemaColumn(ALLOWGUI, Types.BOOLEAN, Boolean.TRUE, false),
            new SchemaColumn(ALLOWWEBSERVICE, Types.BOOLEAN, Boolean.TRUE, false) });
    }

    public AdministratorRole()
    {
        // Resource key the inherited code uses for a display name of this object type.
        this.friendlyNameResourceKey = "all.databaseObjectNames.administratorRole";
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

    public String getDescription()
    {
        return getPropertyAsString(DESCRIPTION);
    }

    public void setDescription(String description)
    {
        setProperty(DESCRIPTION, description);
    }


    /**
     * The description on one line, as the lists show it.
     */
    public String getSummaryDescription()
    {
        String description = getDescription();
        // Collapses each run of CR and LF characters into one space, so "a\r\n\r\nb" becomes "a
        // b". A null description yields "".
        return description == null ? "" : description.replaceAll("[\r\n]+", " ");
    }

    public Integer getAdministratorRoleID()
    {
        return getPropertyAsInteger(ADMINISTRATORROLEID);
    }

    public void setAdministratorRoleID(Integer administratorRoleID)
    {
        setProperty(ADMINISTRATORROLEID, administratorRoleID);
    }

    /**
     * Treats a missing or null property as false, so the boolean getters never throw on an unset
     * flag.
     */
    private boolean getBoolean(String property)
    {
        Boolean value = getPropertyAsBoolean(property);
        return value != null && value.booleanValue();
    }

    public boolean getReadOnly()
    {
        return getBoolean(READONLY);
    }

    public void setReadOnly(boolean readOnly)
    {
        setProperty(READONLY, Boolean.valueOf(readOnly));
    }

    public boolean getDelegate()
    {
        return getBoolean(DELEGATE);
    }

    public void setDelegate(boolean delegate)
    {
        setProperty(DELEGATE, Boolean.valueOf(delegate));
    }

    /**
     * Unlike the primitive overload, this one can store null, which getBoolean then reads back as
     * false.
     */
    public void setDelegate(Boolean delegate)
    {
        setProperty(DELEGATE, delegate);
    }

    public boolean getAllHosts()
    {
        return getBoolean(ALLHOSTS);
    }

    public void setAllHosts(boolean allHosts)
    {
        setProperty(ALLHOSTS, Boolean.valueOf(allHosts));
    }

    public void setAllHosts(Boolean allHosts)
    {
        setProperty(ALLHOSTS, allHosts);
    }

    public boolean getAllSecurityProfiles()
    {
        return getBoolean(ALLSECURITYPROFILES);
    }

    public void setAllSecurityProfiles(boolean allSecurityProfiles)
    {
        setProperty(ALLSECURITYPROFILES, Boolean.valueOf(allSecurityProfiles));
    }

    public void setAllSecurityProfiles(Boolean allSecurityProfiles)
    {
        setProperty(ALLSECURITYPROFILES, allSecurityProfiles);
    }

    public boolean getAllowGUI()
    {
        return getBoolean(ALLOWGUI);
    }

    public void setAllowGUI(boolean allowGUI)
    {
        setProperty(ALLOWGUI, Boolean.valueOf(allowGUI));
    }

    public void setAllowGUI(Boolean allowGUI)
    {
        setProperty(ALLOWGUI, allowGUI);
    }

    public boolean getAllowWebService()
    {
        return getBoolean(ALLOWWEBSERVICE);
    }

    public void setAllowWebService(boolean allowWebService)
    {
        setProperty(ALLOWWEBSERVICE, Boolean.valueOf(allowWebService));
    }

    public void setAllowWebService(Boolean allowWebService)
    {
        setProperty(ALLOWWEBSERVICE, allowWebService);
    }

    /**
     * The rights the role grants.
     */
    public List<Right> getRights(TNSession session)
        throws SQLException
    {
        Criteria criteria = new Criteria();
        // Joins the rights table to the role-rights bridge on RIGHTID and keeps the bridge rows
        // for this role, giving one Right per grant.
        criteria.join(Joins.INNER, AdministratorRoleRight.class, Right.RIGHTID, Right.TABLE_NAME, Right.RIGHTID);
        criteria.where(AdministratorRoleRight.TABLE_NAME, AdministratorRoleRight.ADMINISTRATORROLEID, Where.EQUAL, Types.INTEGER, getAdministratorRoleID());
        return RightPeer.doSelect(criteria, session);
    }

    /**
     * The computers named one by one in the role's scope (none when it covers all computers).
     */
    public List<Host> getHosts(TNSession session)
        throws SQLException
    {
        List<Host> hosts = new ArrayList<Host>();
        // An unsaved role has no ID and no bridge rows, so an empty list is returned without
        // querying.
        if (isNew())
        {
            return hosts;
        }
        Criteria criteria = new Criteria();
        // Joins hosts to the role-host bridge on HOSTID and keeps only this role's rows. A role
        // scoped to all computers has none, so the list is empty.
        criteria.join(Joins.INNER, AdministratorRoleHost.class, Host.HOSTID, Host.TABLE_NAME, Host.HOSTID);
        criteria.where(AdministratorRoleHost.TABLE_NAME, AdministratorRoleHost.ADMINISTRATORROLEID, Where.EQUAL, Types.INTEGER, getAdministratorRoleID());
        return HostPeer.doSelect(criteria, session);
    }

    /**
     * The host groups in the role's scope. The root group (all computers outside any group) is
     * stored as a null host group ID and comes back as a null entry.
     */
    public List<HostGroup> getHostGroups(TNSession session)
        throws SQLException
    {
        List<HostGroup> hostGroups = new ArrayList<HostGroup>();
        // Same early return as getHosts for an unsaved role.
        if (isNew())
        {
            return hostGroups;
        }
        // One query fetches the bridge rows, then each row costs a separate primary-key lookup, so
        // the list follows the bridge rows' order and length.
        for (AdministratorRoleHostGroup roleHostGroup : AdministratorRoleHostGroupPeer.doSelect(new Criteria(new Where(ADMINISTRATORROLEID, getAdministratorRoleID())), session))
        {
            Integer hostGroupID = roleHostGroup.getHostGroupID();
            hostGroups.add(hostGroupID == null ? null : HostGroupPeer.retrieveByPK(hostGroupID, session));
        }
        return hostGroups;
    }

    /**
     * The policies named one by one in the role's scope.
     */
    public List<SecurityProfile> getSecurityProfiles(TNSession session)
        throws SQLException
    {
        List<SecurityProfile> securityProfiles = new ArrayList<SecurityProfile>();
        if (isNew())
        {
            // Same early return as getHosts for an unsaved role.
            return securityProfiles;
        }
        for (AdministratorRoleSecurityProfile roleProfile : AdministratorRoleSecurityProfilePeer.doSelect(new Criteria(new Where(ADMINISTRATORROLEID, getAdministratorRoleID())), session))
        {
            // One primary-key lookup per bridge row, as in getHostGroups.
            securityProfiles.add(SecurityProfilePeer.retrieveByPK(roleProfile.getSecurityProfileID(), session));
        }
        return securityProfiles;
    }

    /**
     * The role's URN, which names it to other services: the tenant's GUID (or "primary" for the
     * primary tenant) and the role ID.
     */
    public void populateSummaryFields(TNSession session)
    {
        // Must be called before getSummaryURN returns anything but the empty string. It is
        // recomputed from the session on each call.
        summaryURN = AdministratorRolePeer.buildRoleUrn(session, getAdministratorRoleID());
    }

    public String getSummaryURN()
    {
        return summaryURN;
    }

    /**
     * A name that is not blank and not too long, and a description that is not too long.
     */
    public void validate()
        throws ValidationException
    {
        String name = getName();
        // The trim rejects whitespace-only names such as "   " as well as null and empty ones.
        if (name == null || name.trim().length() == 0)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        // The checks run in order and the first failure is thrown, so a blank name is reported
        // before any length problem.
        if (!ValidationUtilities.isValidName(name))
        {
            // The 254 in the message matches the Name column length declared in the schema.
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
        if (!ValidationUtilities.isValidDescription(getDescription()))
        {
            // The limit in the message is the same constant used for the Description column
            // length.
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(ValidationUtilities.MAX_DESCRIPTION_LENGTH) }));
        }
    }

    public void auditCreated(TNSession session)
        throws SQLException
    {
        // Records the role's name as it stands when called, together with the object itself.
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.ADMINISTRATOR_ROLE_CREATED, this, getName(), session);
    }

    public void auditUpdated(TNSession session)
        throws SQLException
    {
        // Same event recording as auditCreated, with the update type.
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.ADMINISTRATOR_ROLE_UPDATED, this, getName(), session);
    }

    public void auditDeleted(TNSession session)
        throws SQLException
    {
        // Same event recording as auditCreated, with the delete type.
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.ADMINISTRATOR_ROLE_DELETED, this, getName(), session);
    }

    public String toString()
    {
        // Returns null for a role whose name has not been set.
        return getName();
    }
}
