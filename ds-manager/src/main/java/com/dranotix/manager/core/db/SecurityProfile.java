/*
 * Represents one row of the policies table, with the column schema built once in a static table,
 * plus in-memory summary fields and imported setting values. A static registry of module plug-ins,
 * keyed by namespace and kept in registration order, extends each step. Loading joins the
 * plug-ins' extension rows. Saving writes the row, then each plug-in's extension, then any
 * imported settings, then clears the tenant's parent cache and tells the parent-change listeners.
 * Summaries and audit descriptions pass through the plug-ins in turn. Audit descriptions call the
 * plug-ins in three passes (header, body, overrides), and each pass finishes for all plug-ins
 * before the next begins.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SettingFilter;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ConfigurationInformationProvider;
import com.dranotix.manager.core.util.ISecurityProfileChainData;
import com.dranotix.manager.core.util.SecurityProfileChainData;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.PersistentPeerUtilities;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.hosts.ISecurityProfile;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * A policy: a named set of module configuration and settings that computers are assigned. A
 * policy may have a parent, whose settings and configuration it inherits where it has none of
 * its own. Each module keeps its own fields of a policy in its extension row
 * (SecurityProfileExtension), which its SecurityProfilePlugin loads and saves with the policy.
 * <p>
 * The summary of each module (its light, short status and whether the policy overrides the
 * module's defaults) is computed by populateSummaryFields and kept in memory only.
 */
public class SecurityProfile extends FeatureReportingObject implements ITNAuditable, ISecurityProfile, Serializable
{
    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(SecurityProfile.class);

    /**
     * Table name the column constants below belong to; the schema also uses it as the foreign-key
     * target of the parent column, so a policy's parent is another row of this same table.
     */
    public static final String TABLE_NAME = "securityprofiles";
    public static final String SECURITYPROFILEID = "SecurityProfileID";
    public static final String TBUID = "TBUID";
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String PARENTSECURITYPROFILEID = "ParentSecurityProfileID";
    public static final String AUTOREQUIRESUPDATE = "AutoRequiresUpdate";
    public static final String DETECTIONENGINESTATE = "DetectionEngineState";
    public static final String MULTIPLEINTERFACETYPES = "MultipleInterfaceTypes";
    /**
     * Both action columns hold action names joined by commas through join and read back through
     * split, in VARCHAR columns 2000 characters wide.
     */
    public static final String ONASSIGNCUSTOMACTIONS = "OnAssignCustomActions";
    public static final String ONUNASSIGNCUSTOMACTIONS = "OnUnassignCustomActions";
    public static final String SCHEDULEID = "ScheduleID";

    /** Stored in AutoRequiresUpdate and DetectionEngineState when the value is inherited. */
    public static final int INHERITED = -1;

    /**
     * Shared by every instance; built by the static initializer, rebuilt by reinitialize, and
     * rebuilt lazily by getSchemaTableStatic if it is still null.
     */
    private static SchemaTable schemaTable;

    /** The modules' plug-ins, by the namespace that registered them, in registration order. */
    private static final Map<Namespace, SecurityProfilePlugin> plugins = new LinkedHashMap<Namespace, SecurityProfilePlugin>();
    /**
     * Listeners that save notifies when an existing policy's parent column was modified; a
     * namespace may register several, and deregistering removes all of that namespace's listeners
     * at once.
     */
    private static final Map<Namespace, List<ParentSecurityProfileChangeListener>> parentListeners =
        new LinkedHashMap<Namespace, List<ParentSecurityProfileChangeListener>>();

    /**
     * The three summary fields are not schema columns; they live only in memory and are filled by
     * populateSummaryFields or the setters.
     */
    private String summaryInterfaceTypes = "";
    private String summaryDescription = "";
    /**
     * Set by populateSummaryFields from a count of Host rows whose policy column equals this
     * policy's ID; stays 0 for a policy that has no ID yet.
     */
    private int summaryAssignedHostCount;
    /** Setting values read from an imported policy, saved with it. */
    private transient Map<IHostSettingInfo, String> importedSettings = new LinkedHashMap<IHostSettingInfo, String>();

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
        // Lazy rebuild, so callers of the static accessor still get a table if it is null when
        // they ask.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Rebuilds the static table, which replaces the schema for every instance, not only this one.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // NAME is a unique key and the naming column, so two policies cannot share a name. The
        // parent column is nullable and references this table with NO_ACTION. The two state
        // columns default to INHERITED (-1).
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(SECURITYPROFILEID),
            new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).uniqueKey().naming(),
            new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH),
            new SchemaColumn(PARENTSECURITYPROFILEID, Types.INTEGER, null, true).foreignKey(TABLE_NAME, SECURITYPROFILEID, SchemaColumn.NO_ACTION),
            new SchemaColumn(AUTOREQUIRESUPDATE, Types.INTEGER, INHERITED, false),
            new SchemaColumn(DETECTIONENGINESTATE, Types.INTEGER, INHERITED, false),
            new SchemaColumn(MULTIPLEINTERFACETYPES, Types.BOOLEAN, false, false),
            new SchemaColumn(ONASSIGNCUSTOMACTIONS, Types.VARCHAR, "", false, 2000),
            new SchemaColumn(ONUNASSIGNCUSTOMACTIONS, Types.VARCHAR, "", false, 2000),
            new SchemaColumn(SCHEDULEID, Types.INTEGER, null, true) });
    }

    public SecurityProfile()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.securityProfile";
    }

    // ----------------------------------------------------------------------------------------
    // Plug-ins and listeners

    /**
     * A module's part of policies: loading, saving and auditing its extension row, its summary,
     * and what it does on a computer when the policy is assigned or unassigned.
     */
    public abstract static class SecurityProfilePlugin
    {
        /**
         * Every hook has an empty default except the three abstract extension methods, so a module
         * overrides only the steps it takes part in; SecurityProfile calls the hooks of all
         * registered plug-ins in registration order.
         */
        public void populateSummaryFields(SecurityProfile securityProfile, ConfigurationInformationProvider cip, boolean showInheritance,
            ISecurityProfileChainData securityProfileChainData, TNSession session) throws SQLException
        {
        }

        /**
         * getFullDescription calls the three full-description hooks in order: all plug-ins'
         * headers, a blank line, all bodies, then all overrides.
         */
        public void getFullDescriptionHeader(SecurityProfile securityProfile, AuditBuilder audit, boolean hideUnlicensedModulesAuditDesc,
            TNSession session)
        {
        }

        public void getFullDescriptionBody(SecurityProfile securityProfile, AuditBuilder audit, Date date, Document snapshot,
            boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception
        {
        }

        public void getFullDescriptionForOverrides(SecurityProfile securityProfile, AuditBuilder audit, Date date, Document snapshot,
            boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception
        {
        }

        /**
         * getChangedDescription calls the changed-description hooks in the same three passes, with
         * the earlier object and its date and snapshot for comparison.
         */
        public void getChangedDescriptionHeader(SecurityProfile securityProfile, SecurityProfile lastObject, AuditBuilder audit,
            boolean hideUnlicensedModulesAuditDesc, TNSession session)
        {
        }

        public void getChangedDescriptionBody(SecurityProfile securityProfile, AuditBuilder audit, Date date, Document snapshot,
            SecurityProfile lastObject, Date lastDate, Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
            throws Exception
        {
        }

        public void getChangedDescriptionOverrides(SecurityProfile securityProfile, AuditBuilder audit, Date date, Document snapshot,
            SecurityProfile lastObject, Date lastDate, Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
            throws Exception
        {
        }

        /**
         * Adds the module's rows of the policy that its audit snapshot keeps.
         */
        public void getRelatedForAudit(SecurityProfile securityProfile, List<PersistentObject<ITNSession>> addTo, TNSession session)
            throws SQLException
        {
        }

        /**
         * Called by SecurityProfile.readParameters after the name and description have been read,
         * so a plug-in can see them.
         */
        public void readParameters(SecurityProfile securityProfile, IParameters parameters)
        {
        }

        /**
         * Carries out the named actions on the computer (the policy's actions on assignment or
         * unassignment); the actions of other modules are ignored.
         */
        public void runCustomActions(List<String> actions, Host host, TNSession session)
        {
        }

        /**
         * Adds the join that loads the module's extension row with the policy.
         */
        public abstract void addJoinForExtension(Criteria criteria);

        public abstract SecurityProfileExtension getExtension(SecurityProfile securityProfile);

        /**
         * Saves the policy's extension row; a missing one is made when createExtension.
         */
        public abstract void saveExtension(SecurityProfile securityProfile, boolean createExtension, ITNSession session) throws SQLException;

        /**
         * Moves the module's system-wide defaults into the base policy, when upgrading to
         * policy inheritance.
         */
        public void populateBasePolicyForUpgrade(SecurityProfile securityProfile, XMLWriter xmlWriter, TNSession session)
            throws SQLException
        {
        }
    }

    /**
     * Putting a namespace that is already registered replaces its plug-in but keeps its original
     * position, because LinkedHashMap keeps insertion order when an existing key is put again.
     */
    public static void registerSecurityProfilePlugin(Namespace namespace, SecurityProfilePlugin plugin)
    {
        synchronized (plugins)
        {
            plugins.put(namespace, plugin);
        }
    }

    public static void deregisterSecurityProfilePlugin(Namespace namespace)
    {
        synchronized (plugins)
        {
            plugins.remove(namespace);
        }
    }

    /**
     * Returns a copy made under the lock, so callers iterate without holding it, and registering
     * or deregistering during their loop cannot disturb the iteration.
     */
    public static List<SecurityProfilePlugin> getSecurityProfilePlugins()
    {
        synchronized (plugins)
        {
            return new ArrayList<SecurityProfilePlugin>(plugins.values());
        }
    }

    /**
     * Null when the namespace has no plug-in; getExtension relies on this to return null.
     */
    public static SecurityProfilePlugin getSecurityProfilePlugin(Namespace namespace)
    {
        synchronized (plugins)
        {
            return plugins.get(namespace);
        }
    }

    public static void registerParentSecurityProfileChangeListener(Namespace namespace, ParentSecurityProfileChangeListener listener)
    {
        synchronized (parentListeners)
        {
            // Creates the namespace's list on its first registration; adding the same listener
            // twice makes save notify it twice.
            List<ParentSecurityProfileChangeListener> list = parentListeners.get(namespace);
            if (list == null)
            {
                list = new ArrayList<ParentSecurityProfileChangeListener>();
                parentListeners.put(namespace, list);
            }
            list.add(listener);
        }
    }

    public static void deregisterParentSecurityProfileChangeListeners(Namespace namespace)
    {
        synchronized (parentListeners)
        {
            parentListeners.remove(namespace);
        }
    }

    /**
     * Flattens all namespaces' lists into a new list under the lock, in namespace registration
     * order, so save can call the listeners without holding the lock.
     */
    private static List<ParentSecurityProfileChangeListener> getParentListeners()
    {
        List<ParentSecurityProfileChangeListener> all = new ArrayList<ParentSecurityProfileChangeListener>();
        synchronized (parentListeners)
        {
            for (List<ParentSecurityProfileChangeListener> list : parentListeners.values())
            {
                all.addAll(list);
            }
        }
        return all;
    }

    /**
     * The module's extension row of the policy (an empty one when the policy has none yet), or
     * null when no plug-in of the namespace is registered.
     */
    @SuppressWarnings("unchecked")
    public <T extends SecurityProfileExtension> T getExtension(Namespace namespace)
    {
        // The cast to T is unchecked; a caller asking for the wrong extension type gets a
        // ClassCastException where it uses the result, not here.
        SecurityProfilePlugin plugin = getSecurityProfilePlugin(namespace);
        return plugin == null ? null : (T)plugin.getExtension(this);
    }

    // ----------------------------------------------------------------------------------------
    // Properties

    public Integer getSecurityProfileID()
    {
        return getPropertyAsInteger(SECURITYPROFILEID);
    }

    public void setSecurityProfileID(Integer securityProfileID)
    {
        setProperty(SECURITYPROFILEID, securityProfileID);
    }

    public String getTBUID()
    {
        return getPropertyAsString(TBUID);
    }

    public void setTBUID(String tbuid)
    {
        setProperty(TBUID, tbuid);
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
     * The parent policy, or null for a policy at the top.
     */
    public Integer getParentSecurityProfileID()
    {
        return getPropertyAsInteger(PARENTSECURITYPROFILEID);
    }

    public void setParentSecurityProfileID(Integer parentSecurityProfileID)
    {
        setProperty(PARENTSECURITYPROFILEID, parentSecurityProfileID);
    }

    /**
     * Whether changes send the computers their configuration at once: inherited (-1), off (0)
     * or on (1).
     */
    public int getAutoRequiresUpdate()
    {
        Integer value = getPropertyAsInteger(AUTOREQUIRESUPDATE);
        // An unset value reads as INHERITED, the same as the column default.
        return value == null ? INHERITED : value;
    }

    public void setAutoRequiresUpdate(int autoRequiresUpdate)
    {
        setProperty(AUTOREQUIRESUPDATE, autoRequiresUpdate);
    }

    /**
     * Ongoing recommendation scans: inherited (-1), off (0) or on (1).
     */
    public int getDetectionEngineState()
    {
        Integer value = getPropertyAsInteger(DETECTIONENGINESTATE);
        return value == null ? INHERITED : value;
    }

    public void setDetectionEngineState(int detectionEngineState)
    {
        setProperty(DETECTIONENGINESTATE, detectionEngineState);
    }

    /**
     * Whether the policy configures interfaces by their interface types.
     */
    public boolean getMultipleInterfaceTypes()
    {
        Boolean value = getPropertyAsBoolean(MULTIPLEINTERFACETYPES);
        // An unset value reads as false, the column default.
        return value != null && value;
    }

    public void setMultipleInterfaceTypes(boolean multipleInterfaceTypes)
    {
        setProperty(MULTIPLEINTERFACETYPES, multipleInterfaceTypes);
    }

    public Integer getScheduleID()
    {
        return getPropertyAsInteger(SCHEDULEID);
    }

    public void setScheduleID(Integer scheduleID)
    {
        setProperty(SCHEDULEID, scheduleID);
    }

    /**
     * The actions run on a computer when it is assigned the policy (the modules' action names).
     */
    public List<String> getOnAssignCustomActions()
    {
        // Returns a new list on each call; changing it does not change the policy until it is
        // passed to setOnAssignCustomActions.
        return split(getPropertyAsString(ONASSIGNCUSTOMACTIONS));
    }

    public void setOnAssignCustomActions(List<String> actions)
    {
        setProperty(ONASSIGNCUSTOMACTIONS, join(actions));
    }

    /**
     * The actions run on a computer when the policy is taken from it.
     */
    public List<String> getOnUnassignCustomActions()
    {
        return split(getPropertyAsString(ONUNASSIGNCUSTOMACTIONS));
    }

    public void setOnUnassignCustomActions(List<String> actions)
    {
        setProperty(ONUNASSIGNCUSTOMACTIONS, join(actions));
    }

    /**
     * Splits on commas, trims each item and drops blank ones. For example, " a, ,b " gives [a, b].
     * Both null and "" give an empty list, because the single empty piece of "" is skipped.
     */
    private static List<String> split(String value)
    {
        List<String> list = new ArrayList<String>();
        if (value != null)
        {
            for (String item : value.split(","))
            {
                if (!item.trim().isEmpty())
                {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }

    private static String join(List<String> items)
    {
        // Null and an empty list both give "". Items are not checked, so an item containing a
        // comma comes back from split as two actions.
        return items == null ? "" : String.join(",", items);
    }

    public String getIcon()
    {
        // Every policy returns the same icon path.
        return SecurityProfileChainUtils.iconPath.getEffectivePath();
    }

    public String toString()
    {
        // Returns the name as it is, so the result is null for a policy whose name has not been
        // set.
        return getName();
    }

    // ----------------------------------------------------------------------------------------
    // Summary

    /**
     * Says whether the module's summary is to be computed: false (with a "not supported"
     * summary) when the module is not visible to the session's tenant.
     */
    public boolean passPreCheck(ModuleCode moduleCode, AssetPath featureIcon, TNSession session)
    {
        // When the module is hidden for the session's tenant, records a NOT_SUPPORTED light with
        // the localized "not supported" text and no override. It returns false so the caller skips
        // computing the module's real summary.
        if (!ManagerGlobals.isVisible(moduleCode, false, session.getContext()))
        {
            setSummary(moduleCode, PlatformResources.NOT_SUPPORTED.getString(session.getLocale()),
                FeatureReportingObject.Light.NOT_SUPPORTED, false, session);
            return false;
        }
        return true;
    }

    /**
     * The description on one line (for the list); set by populateSummaryFields.
     */
    public String getSummaryDescription()
    {
        return summaryDescription;
    }

    /**
     * The number of computers the policy is assigned to; set by populateSummaryFields.
     */
    public int getSummaryAssignedHostCount()
    {
        return summaryAssignedHostCount;
    }

    public void setSummaryAssignedHostCount(int summaryAssignedHostCount)
    {
        this.summaryAssignedHostCount = summaryAssignedHostCount;
    }

    public String getSummaryInterfaceTypes()
    {
        return summaryInterfaceTypes;
    }

    public void setSummaryInterfaceTypes(String summaryInterfaceTypes)
    {
        // Stores "" in place of null, so the getter never returns null.
        this.summaryInterfaceTypes = summaryInterfaceTypes == null ? "" : summaryInterfaceTypes;
    }

    /**
     * Computes each module's summary of the policy.
     */
    public void populateSummaryFields(ConfigurationInformationProvider cip, boolean showInheritance,
        ISecurityProfileChainData securityProfileChainData, TNSession session) throws SQLException
    {
        String description = getDescription();
        // Replaces CRLF and LF line ends with one space each, so "a\r\nb\nc" becomes "a b c". A
        // lone \r is left in place.
        summaryDescription = description == null ? "" : description.replaceAll("\r?\n", " ");
        Integer id = getSecurityProfileID();
        // Runs a count query on each call, so filling summaries for a list of policies costs one
        // query per policy.
        summaryAssignedHostCount = id == null ? 0 : PersistentPeerUtilities.doCount(Host.class,
            new Criteria(new Where(Host.SECURITYPROFILEID, id)), session);
        // Plug-ins run after the description and host count are set, so they may read those
        // values.
        for (SecurityProfilePlugin plugin : getSecurityProfilePlugins())
        {
            plugin.populateSummaryFields(this, cip, showInheritance, securityProfileChainData, session);
        }
    }

    /**
     * Computes the modules' summaries of the policy as it was at the date (its snapshot of the
     * audit), when the audit has one.
     */
    public void populateSummaryFieldsFromHistory(Date date, TNSession session) throws SQLException
    {
        // Loads the policy as the audit recorded it at the date. When there is no such record, the
        // current object is summarized instead.
        SecurityProfile then = (SecurityProfile)SystemEventPeer.getPersistentObjectFromHistory(SecurityProfile.class,
            getSecurityProfileID(), date, session);
        SecurityProfile source = then == null ? this : then;
        // The inheritance chain is taken from the current data by the policy's ID, even when the
        // snapshot is from an earlier date.
        List<Integer> chain = SecurityProfileChainUtils.getProfileInheritanceChain(getSecurityProfileID(), session);
        ISecurityProfileChainData chainData = new SecurityProfileChainData(getSecurityProfileID(), chain,
            SecurityProfileChainUtils.getProfilesInChainOrder(chain, session));
        // No configuration provider and no inheritance display are passed for a historical
        // summary.
        source.populateSummaryFields(null, false, chainData, session);
        // Summaries were computed on the historical copy, so they are moved onto this object.
        if (source != this)
        {
            // Cleared first so that a module without a summary in the snapshot does not keep a
            // current summary on this object.
            clearSummaries();
            for (Map.Entry<ModuleCode, ModuleSummary> entry : source.getModuleSummaries().entrySet())
            {
                ModuleSummary summary = entry.getValue();
                setSummary(entry.getKey(), summary.getStatus(), summary.getLight(), summary.isOverride(), session);
            }
        }
    }

    public void populateSummaryFieldsFromHistory(Date date, ILimitedContext context) throws SQLException
    {
        // The connection is closed when the summary is done or a query fails; it is passed on as
        // the TNSession of the other overload.
        try (TNConnection connection = context.beginConnection())
        {
            populateSummaryFieldsFromHistory(date, connection);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Settings of the policy

    /**
     * The number of settings the policy has its own value of.
     */
    public int countSecurityProfileLevelSettings(TNSession session) throws SQLException
    {
        // A null filter counts the policy's own values of all settings.
        return Settings.countSecurityProfileSettings(getSecurityProfileID(), null, session);
    }

    /**
     * The number of settings of the filter (a module's) the policy has its own value of.
     */
    public int countSecurityProfileLevelSettingsNotIncludingObjectOverride(SettingFilter filter, TNSession session) throws SQLException
    {
        return Settings.countSecurityProfileSettings(getSecurityProfileID(), filter, session);
    }

    /**
     * Clears the policy's own values of the filter's settings, so that it inherits them again.
     */
    public void clearSecurityProfileLevelSettings(Locale locale, SettingFilter filter, TNSession session, XMLWriter xmlWriter)
        throws SQLException
    {
        // The locale is not used. The clearing and the XML writer are handed to Settings with the
        // filter, so a null filter reaches Settings as given.
        Settings.clearAllSettingsForSecurityProfile(getSecurityProfileID(), filter, xmlWriter, session);
    }

    /**
     * Keeps a setting value read from an imported policy, to be saved with the policy.
     */
    public void setImportedSetting(IHostSettingInfo info, String value)
    {
        // The field is transient, so it is null after the object is deserialized; it is recreated
        // here before use.
        if (importedSettings == null)
        {
            importedSettings = new LinkedHashMap<IHostSettingInfo, String>();
        }
        // Setting the same setting twice keeps only the last value, which save writes.
        importedSettings.put(info, value);
    }

    // ----------------------------------------------------------------------------------------
    // Saving

    public void readParameters(IParameters parameters)
    {
        // Reads the "name" and "description" parameters, which become null when absent. The
        // plug-ins then read their own fields.
        setName(parameters.getParameterAsString("name"));
        setDescription(parameters.getParameterAsString("description"));
        for (SecurityProfilePlugin plugin : getSecurityProfilePlugins())
        {
            plugin.readParameters(this, parameters);
        }
    }

    public void validate() throws ValidationException
    {
        // A blank name is checked first, so a null name is reported as blank before the length
        // check runs.
        if (getName() == null || getName().trim().length() == 0)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        if (!ValidationUtilities.isValidName(getName()))
        {
            // The limit 254 shown in the message matches the width of the NAME column in the
            // schema.
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
        if (!ValidationUtilities.isValidDescription(getDescription()))
        {
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(
                new Object[] { Integer.valueOf(ValidationUtilities.MAX_DESCRIPTION_LENGTH) }));
        }
        // Rejects a policy set as its own direct parent. A new policy has no ID, so the check is
        // skipped for it.
        if (getSecurityProfileID() != null && getSecurityProfileID().equals(getParentSecurityProfileID()))
        {
            throw new ValidationException(PlatformResources.ERROR_INVALID_DEPENDENCY_SELF);
        }
    }

    /**
     * Saves the policy and then each module's extension row (made for a new policy). When the
     * parent changed, the policies' parent cache is cleared and the listeners are told.
     */
    @Override
    public int save(ITNSession session) throws SQLException
    {
        // Both flags are taken before super.save writes the row. A new policy never counts as a
        // parent change, so listeners hear only about existing policies.
        boolean isNewProfile = isNew();
        boolean parentChanged = !isNewProfile && getPropertiesModified().contains(PARENTSECURITYPROFILEID);
        int result = super.save(session);
        for (SecurityProfilePlugin plugin : getSecurityProfilePlugins())
        {
            // The flag tells each plug-in to create a missing extension row; it is true only on
            // the first save of the policy.
            plugin.saveExtension(this, isNewProfile, session);
        }
        // Imported values are written only with a TNSession and only once the row has an ID.
        // Clearing them afterward stops a later save from writing them again. With any other
        // session they stay pending.
        if (importedSettings != null && !importedSettings.isEmpty() && session instanceof TNSession)
        {
            for (Map.Entry<IHostSettingInfo, String> entry : importedSettings.entrySet())
            {
                Settings.saveSecurityProfileSetting(entry.getKey(), getSecurityProfileID(),
                    entry.getValue(), null, (TNSession)session);
            }
            importedSettings.clear();
        }
        if (session instanceof TNSession)
        {
            // The tenant's parent cache is cleared after every save with a TNSession, whether or
            // not the parent changed, so chain lookups read the new row.
            SecurityProfileChainUtils.clearMappedProfileCache(((TNSession)session).getTenantInfo());
        }
        if (parentChanged)
        {
            // Listeners run last, after the extensions, the settings and the cache clear, so they
            // see the saved state.
            for (ParentSecurityProfileChangeListener listener : getParentListeners())
            {
                listener.parentSecurityProfileChanged(this, session);
            }
        }
        return result;
    }

    @Override
    public void delete(ITNSession session) throws SQLException, com.dranotix.persistence1.exceptions.ValidationException
    {
        // The cache is cleared only after the delete succeeded; a failing delete throws and leaves
        // the cache as it was.
        super.delete(session);
        if (session instanceof TNSession)
        {
            SecurityProfileChainUtils.clearMappedProfileCache(((TNSession)session).getTenantInfo());
        }
    }

    // ----------------------------------------------------------------------------------------
    // Audit

    /**
     * The modules' rows of the policy that its audit snapshot keeps.
     */
    public List<PersistentObject<ITNSession>> getRelatedForAudit(TNSession session) throws SQLException
    {
        // Collects the plug-ins' rows first, then this policy's system-setting rows, and the audit
        // snapshot stores them in that order.
        List<PersistentObject<ITNSession>> related = new ArrayList<PersistentObject<ITNSession>>();
        for (SecurityProfilePlugin plugin : getSecurityProfilePlugins())
        {
            plugin.getRelatedForAudit(this, related, session);
        }
        related.addAll(SecurityProfileSystemSettingPeer.doSelect(
            new Criteria().where(SecurityProfileSystemSetting.SECURITYPROFILEID, getSecurityProfileID()), session));
        return related;
    }

    public void auditCreated(TNSession session) throws SQLException
    {
        // Each audit method passes the same related rows, so the snapshot of a create, an update
        // or a delete holds the same kinds of rows.
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.SECURITY_PROFILE_CREATED, this, getName(), getRelatedForAudit(session), session);
    }

    public void auditUpdated(TNSession session) throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.SECURITY_PROFILE_UPDATED, this, getName(), getRelatedForAudit(session), session);
    }

    /**
     * Audits an update with a description of what changed besides the policy's rows (settings
     * XML, for example).
     */
    public void auditUpdated(TNSession session, String details) throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.SECURITY_PROFILE_UPDATED, this, getName(), details,
            getRelatedForAudit(session), session);
    }

    public void auditDeleted(TNSession session) throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.SECURITY_PROFILE_DELETED, this, getName(), getRelatedForAudit(session), session);
    }

    public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // Labels are localized for the session's locale.
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        builder.append(AuditBuilder.NAME, getName());
        builder.append(AuditBuilder.DESCRIPTION, getDescription());
        // The parent is shown by the name it had at the audit date, through parentName.
        builder.append(PlatformResources.INHERITED, parentName(getParentSecurityProfileID(), date, session));
        List<SecurityProfilePlugin> all = getSecurityProfilePlugins();
        try
        {
            for (SecurityProfilePlugin plugin : all)
            {
                plugin.getFullDescriptionHeader(this, builder, hideUnlicensedModulesAuditDesc, session);
            }
            // A blank line separates the plug-ins' headers from their bodies.
            builder.append("");
            for (SecurityProfilePlugin plugin : all)
            {
                plugin.getFullDescriptionBody(this, builder, date, snapshot, hideUnlicensedModulesAuditDesc, session);
            }
            for (SecurityProfilePlugin plugin : all)
            {
                plugin.getFullDescriptionForOverrides(this, builder, date, snapshot, hideUnlicensedModulesAuditDesc, session);
            }
        }
        catch (SQLException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new SQLException("Could not describe policy " + getName(), e);
        }
        return builder.toString();
    }

    public String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate, Document lastSnapshot,
        boolean hideUnlicensedModulesAuditDesc, TNSession session) throws SQLException
    {
        // With no earlier policy to compare, there is nothing to describe, so the result is empty.
        if (!(lastObject instanceof SecurityProfile))
        {
            return "";
        }
        SecurityProfile last = (SecurityProfile)lastObject;
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        // Each appendIfChanged is given the old value first, then the new one.
        builder.appendIfChanged(AuditBuilder.NAME, last.getName(), getName());
        builder.appendIfChanged(AuditBuilder.DESCRIPTION, last.getDescription(), getDescription());
        // Each parent name is looked up at its own object's date, so renaming the same parent
        // between the two dates also shows as a change.
        builder.appendIfChanged(PlatformResources.INHERITED, parentName(last.getParentSecurityProfileID(), lastDate, session),
            parentName(getParentSecurityProfileID(), date, session));
        List<SecurityProfilePlugin> all = getSecurityProfilePlugins();
        try
        {
            for (SecurityProfilePlugin plugin : all)
            {
                plugin.getChangedDescriptionHeader(this, last, builder, hideUnlicensedModulesAuditDesc, session);
            }
            for (SecurityProfilePlugin plugin : all)
            {
                plugin.getChangedDescriptionBody(this, builder, date, snapshot, last, lastDate, lastSnapshot, hideUnlicensedModulesAuditDesc,
                    session);
            }
            for (SecurityProfilePlugin plugin : all)
            {
                plugin.getChangedDescriptionOverrides(this, builder, date, snapshot, last, lastDate, lastSnapshot,
                    hideUnlicensedModulesAuditDesc, session);
            }
        }
        catch (SQLException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new SQLException("Could not describe the change of policy " + getName(), e);
        }
        return builder.toString();
    }

    /**
     * The name the parent policy had at the date ("" for none).
     */
    private static String parentName(Integer parentID, Date date, TNSession session) throws SQLException
    {
        // A policy at the top has no parent and shows "".
        if (parentID == null)
        {
            return "";
        }
        // The audit snapshot at the date is tried first, then the current row without extensions.
        // If neither exists, the ID is shown as text: parent 12, gone with no history, shows "12".
        SecurityProfile parent = (SecurityProfile)SystemEventPeer.getPersistentObjectFromHistory(SecurityProfile.class, parentID, date, session);
        if (parent == null)
        {
            parent = SecurityProfilePeer.retrieveByPKNoExtensions(parentID, session);
        }
        return parent == null ? String.valueOf(parentID) : parent.getName();
    }

    /**
     * The policy's own settings as XML Setting elements (for export).
     */
    public void writeSettingsXML(XMLWriter xmlWriter, TNSession session) throws SQLException
    {
        // Writes only the values the policy holds itself, not inherited ones.
        Settings.writeSecurityProfileSettingsXML(getSecurityProfileID(), xmlWriter, session);
    }

    @Override
    public Object clone()
    {
        // The copy gets its own empty map of imported settings, so saving either object cannot
        // write or clear the other's pending imports.
        SecurityProfile copy = (SecurityProfile)super.clone();
        copy.importedSettings = new LinkedHashMap<IHostSettingInfo, String>();
        return copy;
    }
}
