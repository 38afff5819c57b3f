/*
 * Holds one row of the autotagrules table as a persistent object, with typed accessors over its
 * columns and a static schema shared by every instance. Plug-ins register delete callbacks per
 * namespace in a static map, and delete() runs all of them before removing the row.
 * populateSummaryFields turns the stored IDs into display text kept in non-column fields, which
 * the getSummary methods return. It must run first, or those getters return empty strings and
 * null. validate checks a name and a caller-supplied host filter, and the audit methods record
 * created, updated and deleted events.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.util.AuditAdministratorProvider;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A rule that tags events (adds and removes event tags) when they meet its criteria, for the
 * computers it is for (all, a type, a smart folder, a group, a policy or one computer). It runs with
 * the rights of the administrator it runs as. CriteriaType says which module's criteria the XML holds;
 * for criteria against a trusted computer CriteriaHostID names that computer. The plug-ins that keep
 * data of their own for a rule register a delete callback.
 */
public class AutoTagRule extends TNPersistentObject
{
    public static final String TABLE_NAME = "autotagrules";
    public static final String AUTOTAGRULEID = "AutoTagRuleID";
    public static final String NAME = "Name";
    public static final String PRIORITY = "Priority";
    public static final String RUNONFUTURE = "RunOnFuture";
    public static final String PAUSECOLLECTION = "PauseCollection";
    public static final String DELETEONCOMPLETE = "DeleteOnComplete";
    public static final String FORHOSTTYPE = "ForHostType";
    public static final String FORSMARTFOLDERID = "ForSmartFolderID";
    public static final String FORHOSTGROUPID = "ForHostGroupID";
    public static final String FORSECURITYPROFILEID = "ForSecurityProfileID";
    public static final String FORHOSTID = "ForHostID";
    public static final String CRITERIATYPE = "CriteriaType";
    public static final String CRITERIAHOSTID = "CriteriaHostID";
    public static final String CRITERIAXML = "CriteriaXML";
    public static final String TYPEMASK = "TypeMask";
    public static final String ADDTAGSETID = "AddTagSetID";
    public static final String REMOVETAGSETID = "RemoveTagSetID";
    public static final String COMMENTID = "CommentID";
    public static final String RUNASADMINISTRATORID = "RunAsAdministratorID";

    /**
     * What a delete callback is given: the rule being deleted and the session it is deleted in.
     */
    public static class DeleteCallbackData
    {
        private final AutoTagRule autoTagRule;
        private final TNSession session;

        public DeleteCallbackData(AutoTagRule autoTagRule, TNSession session)
        {
            this.autoTagRule = autoTagRule;
            this.session = session;
        }

        public AutoTagRule getAutoTagRule()
        {
            return autoTagRule;
        }

        public TNSession getSession()
        {
            return session;
        }
    }

    /**
     * Insertion-ordered, so delete() runs callbacks namespace by namespace, in the order each
     * namespace first registered; a namespace removed and registered again moves to the end. Every
     * access synchronizes on this map, and the inner lists change only under that lock.
     */
    private static final Map<Namespace, List<IVoidCallback<DeleteCallbackData, SQLException>>> deleteCallbacks = new LinkedHashMap<Namespace, List<IVoidCallback<DeleteCallbackData, SQLException>>>();

    /**
     * Display-only state filled by populateSummaryFields. None of these fields is a schema column,
     * so they are not saved with the row and start as empty strings or null on each new instance.
     */
    private String summaryRunAsAdministrator = "";
    private Integer summaryRunAsAdministratorID = null;
    private String summaryCriteriaType = "";
    private String summaryFor = "";
    private String summaryCriteriaHost = "";
    private String summaryTESCollectionState = "";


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
        // The ID columns that may be unset (the four targets, the criteria host, the tag sets, the
        // comment and the run-as administrator) are declared with a null default and a true flag,
        // and their getters return boxed values that may be null. ForSmartFolderID is BIGINT and
        // so is read as a Long. Name's size of 254 is the limit validate enforces.
        // RunAsAdministratorID references administrators.AdministratorID with NO_ACTION.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(AUTOTAGRULEID),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).naming(),
            new SchemaColumn(PRIORITY, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(RUNONFUTURE, Types.BOOLEAN, Boolean.TRUE, false),
            new SchemaColumn(PAUSECOLLECTION, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(DELETEONCOMPLETE, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(FORHOSTTYPE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(FORSMARTFOLDERID, Types.BIGINT, null, true),
            new SchemaColumn(FORHOSTGROUPID, Types.INTEGER, null, true),
            new SchemaColumn(FORSECURITYPROFILEID, Types.INTEGER, null, true),
            new SchemaColumn(FORHOSTID, Types.INTEGER, null, true),
            new SchemaColumn(CRITERIATYPE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(CRITERIAHOSTID, Types.INTEGER, null, true),
            new SchemaColumn(CRITERIAXML, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE),
            new SchemaColumn(TYPEMASK, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(ADDTAGSETID, Types.INTEGER, null, true),
            new SchemaColumn(REMOVETAGSETID, Types.INTEGER, null, true),
            new SchemaColumn(COMMENTID, Types.INTEGER, null, true),
            new SchemaColumn(RUNASADMINISTRATORID, Types.INTEGER, null, true).foreignKey("administrators", "AdministratorID", SchemaColumn.NO_ACTION) });
    }

    public AutoTagRule()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.autoTagRule";
    }

    public Integer getAutoTagRuleID()
    {
        return getPropertyAsInteger(AUTOTAGRULEID);
    }

    public void setAutoTagRuleID(Integer autoTagRuleID)
    {
        setProperty(AUTOTAGRULEID, autoTagRuleID);
    }

    public String getName()
    {
        return getPropertyAsString(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    /**
     * The int-returning getters map a null property to 0, so an unset priority and a priority of 0
     * read the same.
     */
    public int getPriority()
    {
        Integer value = getPropertyAsInteger(PRIORITY);
        return value == null ? 0 : value.intValue();
    }

    public void setPriority(int priority)
    {
        setProperty(PRIORITY, priority);
    }

    /**
     * RunOnFuture's declared default is TRUE, but this getter, like the other boolean ones, reads
     * a null property as false.
     */
    public boolean getRunOnFuture()
    {
        Boolean value = getPropertyAsBoolean(RUNONFUTURE);
        return value != null && value.booleanValue();
    }

    public void setRunOnFuture(boolean runOnFuture)
    {
        setProperty(RUNONFUTURE, runOnFuture);
    }

    public boolean getPauseCollection()
    {
        Boolean value = getPropertyAsBoolean(PAUSECOLLECTION);
        return value != null && value.booleanValue();
    }

    public void setPauseCollection(boolean pauseCollection)
    {
        setProperty(PAUSECOLLECTION, pauseCollection);
    }

    public boolean getDeleteOnComplete()
    {
        Boolean value = getPropertyAsBoolean(DELETEONCOMPLETE);
        return value != null && value.booleanValue();
    }

    public void setDeleteOnComplete(boolean deleteOnComplete)
    {
        setProperty(DELETEONCOMPLETE, deleteOnComplete);
    }

    public int getForHostType()
    {
        Integer value = getPropertyAsInteger(FORHOSTTYPE);
        return value == null ? 0 : value.intValue();
    }

    public void setForHostType(int forHostType)
    {
        setProperty(FORHOSTTYPE, forHostType);
    }

    public Long getForSmartFolderID()
    {
        return getPropertyAsLong(FORSMARTFOLDERID);
    }

    public void setForSmartFolderID(Long forSmartFolderID)
    {
        setProperty(FORSMARTFOLDERID, forSmartFolderID);
    }

    public Integer getForHostGroupID()
    {
        return getPropertyAsInteger(FORHOSTGROUPID);
    }

    public void setForHostGroupID(Integer forHostGroupID)
    {
        setProperty(FORHOSTGROUPID, forHostGroupID);
    }

    public Integer getForSecurityProfileID()
    {
        return getPropertyAsInteger(FORSECURITYPROFILEID);
    }

    public void setForSecurityProfileID(Integer forSecurityProfileID)
    {
        setProperty(FORSECURITYPROFILEID, forSecurityProfileID);
    }

    public Integer getForHostID()
    {
        return getPropertyAsInteger(FORHOSTID);
    }

    public void setForHostID(Integer forHostID)
    {
        setProperty(FORHOSTID, forHostID);
    }

    public int getCriteriaType()
    {
        Integer value = getPropertyAsInteger(CRITERIATYPE);
        return value == null ? 0 : value.intValue();
    }

    public void setCriteriaType(int criteriaType)
    {
        setProperty(CRITERIATYPE, criteriaType);
    }

    public Integer getCriteriaHostID()
    {
        return getPropertyAsInteger(CRITERIAHOSTID);
    }

    public void setCriteriaHostID(Integer criteriaHostID)
    {
        setProperty(CRITERIAHOSTID, criteriaHostID);
    }

    public String getCriteriaXML()
    {
        return getPropertyAsString(CRITERIAXML);
    }

    public void setCriteriaXML(String criteriaXML)
    {
        setProperty(CRITERIAXML, criteriaXML);
    }

    public int getTypeMask()
    {
        Integer value = getPropertyAsInteger(TYPEMASK);
        return value == null ? 0 : value.intValue();
    }

    public void setTypeMask(int typeMask)
    {
        setProperty(TYPEMASK, typeMask);
    }

    public Integer getAddTagSetID()
    {
        return getPropertyAsInteger(ADDTAGSETID);
    }

    public void setAddTagSetID(Integer addTagSetID)
    {
        setProperty(ADDTAGSETID, addTagSetID);
    }

    public Integer getRemoveTagSetID()
    {
        return getPropertyAsInteger(REMOVETAGSETID);
    }

    public void setRemoveTagSetID(Integer removeTagSetID)
    {
        setProperty(REMOVETAGSETID, removeTagSetID);
    }

    public Integer getCommentID()
    {
        return getPropertyAsInteger(COMMENTID);
    }

    public void setCommentID(Integer commentID)
    {
        setProperty(COMMENTID, commentID);
    }

    public Integer getRunAsAdministratorID()
    {
        return getPropertyAsInteger(RUNASADMINISTRATORID);
    }

    public void setRunAsAdministratorID(Integer runAsAdministratorID)
    {
        setProperty(RUNASADMINISTRATORID, runAsAdministratorID);
    }


    /**
     * Adds the callback to the namespace's list, creating the list on first use. Registering the
     * same callback twice makes it run twice on each delete.
     */
    public static void registerDeleteCallback(Namespace namespace, IVoidCallback<DeleteCallbackData, SQLException> callback)
    {
        synchronized (deleteCallbacks)
        {
            deleteCallbacks.computeIfAbsent(namespace, ns -> new ArrayList<IVoidCallback<DeleteCallbackData, SQLException>>()).add(callback);
        }
    }

    /**
     * Drops every callback of the namespace at once; removing a namespace with none changes
     * nothing.
     */
    public static void deregisterAllDeleteCallbacks(Namespace namespace)
    {
        synchronized (deleteCallbacks)
        {
            deleteCallbacks.remove(namespace);
        }
    }

    /**
     * Lets the plug-ins' delete callbacks remove what they keep for the rule, then deletes it.
     */
    @Override
    public void delete(ITNSession session)
        throws SQLException, com.dranotix.persistence1.exceptions.ValidationException
    {
        // Callbacks are copied under the lock and run after it is released. A callback that
        // registers or deregisters therefore changes the map without disturbing this loop, and the
        // lock is not held while callbacks do their work.
        List<IVoidCallback<DeleteCallbackData, SQLException>> callbacks = new ArrayList<IVoidCallback<DeleteCallbackData, SQLException>>();
        synchronized (deleteCallbacks)
        {
            for (List<IVoidCallback<DeleteCallbackData, SQLException>> list : deleteCallbacks.values())
            {
                callbacks.addAll(list);
            }
        }
        // session must be a TNSession, or the cast throws before any callback runs. Every callback
        // receives the same data object, holding this rule and that session.
        DeleteCallbackData data = new DeleteCallbackData(this, (TNSession)session);
        for (IVoidCallback<DeleteCallbackData, SQLException> callback : callbacks)
        {
            // A callback that throws SQLException ends the loop: later callbacks are skipped and
            // super.delete is never reached, so this call leaves the rule row in place.
            callback.performVoidCallback(data);
        }
        super.delete(session);
    }

    /**
     * Fills the names the rule list shows: the administrator it runs as, its kind of criteria, what
     * it is for and the computer of its criteria. The lists are those the user may see; a name not
     * among them shows as unknown.
     *
     * @param administratorsByID the administrators by ID, or null to build it from administrators
     */
    public void populateSummaryFields(Map<Integer, Administrator> administratorsByID, List<Administrator> administrators, AuditAdministratorProvider auditAdministratorProvider,
        List<LightHost> hosts, List<SmartFolder> smartFolders, List<HostGroup> hostGroups, List<SecurityProfile> securityProfiles, List<Host> criteriaHosts, TNSession session)
    {
        // When a map is passed, the administrators list is not read.
        if (administratorsByID == null)
        {
            administratorsByID = AutoTagRulePeer.mapAdministrators(administrators);
        }
        // A missing run-as ID and an ID absent from the map give the same result: a null summary
        // ID and the unknown-administrator text.
        Administrator runAs = getRunAsAdministratorID() == null ? null : administratorsByID.get(getRunAsAdministratorID());
        summaryRunAsAdministratorID = runAs == null ? null : runAs.getAdministratorID();
        summaryRunAsAdministrator = runAs == null ? PlatformResources.UNKNOWN_ADMINISTRATOR.getString(session.getLocale()) : runAs.getUsername();
        // The resource key is built from the stored number; for example, a criteria type of 3
        // reads the text under autoTagRules.criteriaType.3.
        summaryCriteriaType = new Resource(CoreNamespace.CNS, "autoTagRules.criteriaType." + getCriteriaType()).getString(session.getLocale());

        // Starts from the all-computers text. The branches below pick one target, checking host,
        // then group, then security profile, then smart folder. A rule with both ForHostGroupID 5
        // and ForSmartFolderID 9 therefore shows group 5's name. ForHostType plays no part in this
        // text.
        summaryFor = new Resource(CoreNamespace.CNS, "autoTagRules.for.all").getString(session.getLocale());
        if (getForHostID() != null)
        {
            // Falls back to the unknown-host text, which is used for every kind of target, when
            // the ID is not in the given list. The loop does not stop at a match, so if the list
            // held the ID twice the last name would win. The list must be non-null whenever this
            // branch is taken.
            summaryFor = unknownHost(session);
            for (LightHost host : hosts)
            {
                if (getForHostID().equals(host.getHostID()))
                {
                    summaryFor = host.getName();
                }
            }
        }
        else if (getForHostGroupID() != null)
        {
            summaryFor = unknownHost(session);
            for (HostGroup hostGroup : hostGroups)
            {
                if (getForHostGroupID().equals(hostGroup.getHostGroupID()))
                {
                    summaryFor = hostGroup.getName();
                }
            }
        }
        else if (getForSecurityProfileID() != null)
        {
            summaryFor = unknownHost(session);
            for (SecurityProfile securityProfile : securityProfiles)
            {
                if (getForSecurityProfileID().equals(securityProfile.getSecurityProfileID()))
                {
                    summaryFor = securityProfile.getName();
                }
            }
        }
        else if (getForSmartFolderID() != null)
        {
            summaryFor = unknownHost(session);
            for (SmartFolder smartFolder : smartFolders)
            {
                if (getForSmartFolderID().equals(smartFolder.getSmartFolderID()))
                {
                    summaryFor = smartFolder.getName();
                }
            }
        }

        // Holds the localized paused or running text chosen by PauseCollection, not a boolean.
        summaryTESCollectionState = new Resource(CoreNamespace.CNS, getPauseCollection() ? "autoTagRules.tesCollection.paused" : "autoTagRules.tesCollection.running").getString(session.getLocale());

        // Reset on every call, so a rule without a criteria host shows an empty string rather than
        // a name left from an earlier call. criteriaHosts is read only when CriteriaHostID is set.
        summaryCriteriaHost = "";
        if (getCriteriaHostID() != null)
        {
            summaryCriteriaHost = unknownHost(session);
            for (Host host : criteriaHosts)
            {
                if (getCriteriaHostID().equals(host.getHostID()))
                {
                    summaryCriteriaHost = host.getName();
                }
            }
        }
    }

    private static String unknownHost(TNSession session)
    {
        return PlatformResources.UNKNOWN_HOSTNAME.getString(session.getLocale());
    }

    public String getSummaryRunAsAdministrator()
    {
        return summaryRunAsAdministrator;
    }

    /**
     * The run-as administrator's ID when that administrator still exists, else null.
     */
    public Integer getSummaryRunAsAdministratorID()
    {
        return summaryRunAsAdministratorID;
    }

    public String getSummaryCriteriaType()
    {
        return summaryCriteriaType;
    }

    public String getSummaryFor()
    {
        return summaryFor;
    }

    public String getSummaryCriteriaHost()
    {
        return summaryCriteriaHost;
    }

    /**
     * The computers the rule is for, as a host filter.
     */
    public HostFilter getHostFilter(ILimitedContext context)
    {
        // Passes the stored type and all four IDs as they are. Unlike populateSummaryFields, this
        // method makes no choice among them.
        return new HostFilter(getForHostType(), getForSmartFolderID(), getForHostGroupID(), getForSecurityProfileID(), getForHostID(), context);
    }

    /**
     * What the rule is for, as the list shows it (the same text as getSummaryFor).
     */
    public String getSummaryHostFilter()
    {
        return summaryFor;
    }

    /**
     * Whether event collection for the trusted event source is paused by the rule.
     */
    public String getSummaryTESCollectionState()
    {
        return summaryTESCollectionState;
    }

    /**
     * Checks the rule: a name, and a host filter whose kind names the object it needs.
     */
    public void validate(HostFilter hostFilter, TNSession session)
        throws ValidationException, SQLException
    {
        // A null, empty or whitespace-only name is rejected. The length test then runs on the
        // untrimmed name, so surrounding spaces count toward the limit: 254 characters pass and
        // 255 fail. This method throws the commoncore ValidationException, a different class from
        // the persistence1 one that delete declares.
        String name = getName();
        if (name == null || name.trim().length() == 0)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        if (name.length() > 254)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
        // A null host filter skips the check. Otherwise each kind that targets an object must
        // carry that object's ID; for example, a HOST_GROUP or HOST_GROUP_AND_SUBGROUPS filter
        // with no host group ID fails. A kind not listed here passes whatever IDs it has. The
        // filter checked is the one passed in, not the one getHostFilter builds from this rule.
        if (hostFilter != null)
        {
            int type = hostFilter.getType();
            boolean missing = ((type == HostFilter.HOST || type == HostFilter.HOST_AND_CHILDREN) && hostFilter.getHostID() == null)
                || ((type == HostFilter.HOST_GROUP || type == HostFilter.HOST_GROUP_AND_SUBGROUPS) && hostFilter.getHostGroupID() == null)
                || ((type == HostFilter.SECURITY_PROFILE || type == HostFilter.SECURITY_PROFILE_AND_DESCENDANTS) && hostFilter.getSecurityProfileID() == null)
                || (type == HostFilter.SMART_FOLDER && hostFilter.getSmartFolderID() == null);
            if (missing)
            {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.autoTagRuleInvalidHostFilter"));
            }
        }
    }

    /**
     * The three audit methods differ only in event type; each passes this rule and its current
     * name to SystemEventPeer.
     */
    public void auditCreated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.AUTO_TAG_RULE_CREATED, this, getName(), session);
    }

    public void auditUpdated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.AUTO_TAG_RULE_UPDATED, this, getName(), session);
    }

    public void auditDeleted(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.AUTO_TAG_RULE_DELETED, this, getName(), session);
    }
}
