/*
 * Maps a relay group row of relaylists to a persistent object with typed accessors, validation,
 * audit text and two display-only summary fields. validate checks the name, the description and
 * that a group is not its own parent. The audit methods write system events and build full or
 * changed descriptions from the same five properties. populateSummaryFields, fed by RelayListPeer
 * with maps of proxies and groups, resolves the proxy and parent IDs to names held in plain fields
 * that are not columns. The nested UnassignRelayList builds an unsaved RelayList for the default
 * group with a fixed ID and rejects save.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import org.w3c.dom.Document;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A relay group: the relays (RelayListHost, and the hosts' RelayListID) that agents of the group
 * get updates from; the group its relays update from (ParentRelayListID, null for the primary security
 * update source), the proxy they use for it (IAUProxyID: 0 the default proxy, -1 none, else a
 * Proxy), whether they update patterns only, and the state of a running component update.
 * UnassignRelayList stands for the default group (the relays with no group).
 */
public class RelayList extends TNPersistentObject implements ITNAuditable
{
    public static final String TABLE_NAME = "relaylists";
    public static final String RELAYLISTID = "RelayListID";
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String PARENTLISTID = "ParentRelayListID";
    public static final String IAUPROXYID = "IAUProxyID";
    public static final String PATTERNSONLYUPDATES = "PatternsOnlyUpdates";
    public static final String COMPONENTUPDATESTATE = "ComponentUpdateState";

    /**
     * Shared schema for all instances, set by the static block and replaced as a whole by
     * initSchemaTable.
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
        // Name is unique, non-null, limited to 254 characters and marked as the naming column.
        // ParentRelayListID refers to another relaylists row with NO_ACTION rather than CASCADE,
        // so child groups are not removed along with their parent. IAUProxyID is nullable even
        // though it defaults to 0.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(RELAYLISTID),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).uniqueKey().naming(),
            new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH),
            new SchemaColumn(PARENTLISTID, Types.INTEGER, null, true).foreignKey(TABLE_NAME, RELAYLISTID, SchemaColumn.NO_ACTION),
            new SchemaColumn(IAUPROXYID, Types.INTEGER, PersistentObject.integer0, true),
            new SchemaColumn(PATTERNSONLYUPDATES, Types.BOOLEAN, false, false),
            new SchemaColumn(COMPONENTUPDATESTATE, Types.INTEGER, PersistentObject.integer0, false) });
    }

    public RelayList()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.relayList";
    }

    public Integer getRelayListID()
    {
        return getPropertyAsInteger(RELAYLISTID);
    }

    public void setRelayListID(Integer relayListID)
    {
        setProperty(RELAYLISTID, relayListID);
    }

    public String getDescription()
    {
        return getPropertyAsString(DESCRIPTION);
    }

    public void setDescription(String description)
    {
        setProperty(DESCRIPTION, description);
    }

    public Integer getParentListID()
    {
        return getPropertyAsInteger(PARENTLISTID);
    }

    public void setParentListID(Integer parentListID)
    {
        setProperty(PARENTLISTID, parentListID);
    }

    public Integer getIAUProxyID()
    {
        // May return null, since the column is nullable; populateSummaryFields treats null the
        // same as 0, the default proxy.
        return getPropertyAsInteger(IAUPROXYID);
    }

    public void setIAUProxyID(Integer iAUProxyID)
    {
        setProperty(IAUPROXYID, iAUProxyID);
    }


    /**
     * Each audit method reads the name at call time, so the event carries whatever name the object
     * holds then.
     */
    public void auditCreated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.RELAY_LIST_CREATED, this, getName(), session);
    }

    public void auditUpdated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.RELAY_LIST_UPDATED, this, getName(), session);
    }

    public void auditDeleted(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.RELAY_LIST_DELETED, this, getName(), session);
    }

    /**
     * The parent and proxy are written as raw IDs, not resolved to names.
     */
    public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        builder.append(AuditBuilder.NAME, getName());
        builder.append(AuditBuilder.DESCRIPTION, getDescription());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.parentList"), getParentListID());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.proxy"), getIAUProxyID());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.patternsOnlyUpdates"), getPatternsOnlyUpdates());
        return builder.toString();
    }

    public String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate, Document lastSnapshot,
        boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // instanceof is false for null, so a missing earlier object also yields an empty string.
        if (!(lastObject instanceof RelayList))
        {
            return "";
        }
        RelayList last = (RelayList)lastObject;
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        // Each property is passed to appendIfChanged with the earlier value first and the current
        // value second.
        builder.appendIfChanged(AuditBuilder.NAME, last.getName(), getName());
        builder.appendIfChanged(AuditBuilder.DESCRIPTION, last.getDescription(), getDescription());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.parentList"), last.getParentListID(), getParentListID());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.proxy"), last.getIAUProxyID(), getIAUProxyID());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.patternsOnlyUpdates"), last.getPatternsOnlyUpdates(), getPatternsOnlyUpdates());
        return builder.toString();
    }

    /**
     * Checks run in order and the first failure throws: a blank name (null or only whitespace),
     * then isValidName, whose failure is reported as too long with the limit 254, then the
     * description against MAX_DESCRIPTION_LENGTH.
     */
    protected void validateNameAndDescription()
        throws ValidationException
    {
        if (getName() == null || getName().trim().length() == 0)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        if (!ValidationUtilities.isValidName(getName()))
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
        if (!ValidationUtilities.isValidDescription(getDescription()))
        {
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(
                new Object[] { Integer.valueOf(ValidationUtilities.MAX_DESCRIPTION_LENGTH) }));
        }
    }

    public String toString()
    {
        return getName();
    }

    /**
     * Not columns: populateSummaryFields fills them for display, and they stay empty strings until
     * it runs.
     */
    private String summaryIAUProxyName = "";
    private String summaryUpdateSource = "";

    public String getName()
    {
        return getPropertyAsString(NAME);
    }

    /**
     * Reads the same NAME property as getName; setRelayListName is the setter that writes it.
     */
    public String getRelayListName()
    {
        return getName();
    }

    public void setRelayListName(String name)
    {
        setProperty(NAME, name);
    }

    public boolean getPatternsOnlyUpdates()
    {
        // A null property reads as false.
        Boolean value = getPropertyAsBoolean(PATTERNSONLYUPDATES);
        return value != null && value.booleanValue();
    }

    public void setPatternsOnlyUpdates(Boolean patternsOnlyUpdates)
    {
        // Null is stored as false, so this setter never puts null into the non-null column.
        setProperty(PATTERNSONLYUPDATES, patternsOnlyUpdates == null ? Boolean.FALSE : patternsOnlyUpdates);
    }

    public void setPatternsOnlyUpdates(boolean patternsOnlyUpdates)
    {
        setProperty(PATTERNSONLYUPDATES, Boolean.valueOf(patternsOnlyUpdates));
    }

    public void setIAUProxyID(int iauProxyID)
    {
        setProperty(IAUPROXYID, Integer.valueOf(iauProxyID));
    }

    /**
     * A null property reads as 0, the column default.
     */
    public int getComponentUpdateState()
    {
        Integer value = getPropertyAsInteger(COMPONENTUPDATESTATE);
        return value == null ? 0 : value.intValue();
    }

    public void setComponentUpdateState(int componentUpdateState)
    {
        setProperty(COMPONENTUPDATESTATE, Integer.valueOf(componentUpdateState));
    }

    public void validate()
        throws ValidationException
    {
        validateNameAndDescription();
        // A new group whose ID is still null skips this check; otherwise a group whose parent ID
        // equals its own ID is rejected.
        if (getRelayListID() != null && getRelayListID().equals(getParentListID()))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.relayListCannotUpdateFromItself"));
        }
    }

    /**
     * The names of the group's proxy and update source, for the lists.
     */
    public void populateSummaryFields(Map<Integer, Proxy> proxies, Map<Integer, RelayList> relayLists, Locale locale)
    {
        // Three proxy cases. Null or 0 gives the localized default-proxy label. Any negative
        // value, such as -1, gives the none label. A positive ID is looked up in proxies, and
        // falls back to the N/A label when the map lacks it, e.g. ID 7 absent from the map shows
        // N/A.
        Integer proxyID = getIAUProxyID();
        if (proxyID == null || proxyID.intValue() == 0)
        {
            summaryIAUProxyName = new Resource(CoreNamespace.CNS, "all.defaultProxy").getString(locale);
        }
        else if (proxyID.intValue() < 0)
        {
            summaryIAUProxyName = PlatformResources.NONE.getString(locale);
        }
        else
        {
            Proxy proxy = proxies.get(proxyID);
            summaryIAUProxyName = proxy == null ? PlatformResources.NA.getString(locale) : proxy.getName();
        }
        // A parent ID that is missing from relayLists is shown the same as no parent: as the
        // primary security update source.
        RelayList parent = getParentListID() == null ? null : relayLists.get(getParentListID());
        summaryUpdateSource = parent == null ? new Resource(CoreNamespace.CNS, "all.primarySecurityUpdateSource").getString(locale) : parent.getName();
    }

    public String getSummaryIAUProxyName()
    {
        return summaryIAUProxyName;
    }

    public String getSummaryUpdateSource()
    {
        return summaryUpdateSource;
    }

    /**
     * The default relay group (the relays with no group), shown with the groups under the ID
     * Integer.MAX_VALUE; it is not stored and cannot be saved.
     */
    public static class UnassignRelayList extends RelayList
    {
        /**
         * Fixed ID 2147483647, which isUnassignRelayList also matches on, so a plain RelayList
         * carrying this ID counts as the default group too.
         */
        public static final Integer UNASSIGN_RELAY_LIST_ID = Integer.valueOf(Integer.MAX_VALUE);

        /**
         * Private, so getInstance is the only way to build one.
         */
        private UnassignRelayList()
        {
        }

        /**
         * Builds a fresh object on each call and reads the hidden system setting each time, so two
         * instances can differ if the setting changes between calls.
         */
        public static RelayList getInstance(ILimitedContext context)
        {
            UnassignRelayList list = new UnassignRelayList();
            // setProperty is used because this ID is fixed and never comes from the database.
            list.setProperty(RELAYLISTID, UNASSIGN_RELAY_LIST_ID);
            list.setRelayListName(new Resource(CoreNamespace.CNS, "all.defaultRelayGroup").getString(context.getLocale()));
            list.setDescription("");
            list.setIAUProxyID(0);
            list.setPatternsOnlyUpdates(false);
            list.setComponentUpdateState(Settings.loadSystemSettingAsInt(SystemSettingHidden.defaultRelayListUpdateState, context));
            // Marked as not new, so the object reads as existing even though it has no stored row.
            list.setNew(false);
            return list;
        }

        public static boolean isUnassignRelayList(RelayList relayList)
        {
            // True for any UnassignRelayList, or for a non-null RelayList whose ID equals
            // UNASSIGN_RELAY_LIST_ID; null gives false.
            return relayList instanceof UnassignRelayList || (relayList != null && UNASSIGN_RELAY_LIST_ID.equals(relayList.getRelayListID()));
        }

        @Override
        public int save(ITNSession session)
            throws SQLException
        {
            // Throws on every save, so code that saves groups in bulk must leave the default group
            // out first.
            throw new SQLException("The default relay group cannot be saved");
        }
    }
}
