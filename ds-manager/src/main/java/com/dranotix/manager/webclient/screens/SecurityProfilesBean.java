/*
 * Backs a screen that shows the user's viewable security profiles as a tree and handles its
 * duplicate, delete and XML export commands. A static column registry, locked on the name-indexed
 * map, lets namespaces add or remove table columns and rebuilds the ordered and icon column lists
 * after each change. Each request calls processRequest first: on a postback it runs duplicate or
 * delete commands, then reloads the profiles, records per-profile delete rights, optionally puts
 * export bytes on the request, and builds the tree and per-node id lists. The getters then render
 * that per-request state into the page, partly as JavaScript arrays.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.ScriptingUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.SecurityProfileDeleteCommand;
import com.dranotix.manager.core.command.SecurityProfileDuplicateCommand;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.IPListPeer;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.general.Exporter;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This screen is used to view the security profiles in a tree-view.
 */
public class SecurityProfilesBean extends ScreenBean implements Comparator<TreeviewItem>
{
    /**
     * Groups columns by the namespace that registered them, so deregisterAllColumns can find and
     * drop exactly one namespace's set.
     */
    private final static ThingsByNamespace<HostsBeanColumn<SecurityProfile>> columnsByNamespace = new ThingsByNamespace<HostsBeanColumn<SecurityProfile>>();
    /**
     * Indexes columns by column name for lookups and the duplicate check, and doubles as the lock
     * object for every registry change.
     */
    private final static Map<String, HostsBeanColumn<SecurityProfile>> registeredColumns = Collections.synchronizedMap(new HashMap<String, HostsBeanColumn<SecurityProfile>>());
    /**
     * Reassigned on each registry change with the result of rebuildOrderedColumns rather than
     * edited in place here; getColumns hands out whichever list was last assigned.
     */
    private static List<HostsBeanColumn<SecurityProfile>> columnsInOrder = new ArrayList<HostsBeanColumn<SecurityProfile>>();
    /**
     * Derived from columnsInOrder, so it must be rebuilt after that list on every change.
     */
    private static List<HostsBeanColumn<SecurityProfile>> iconColumns = new ArrayList<HostsBeanColumn<SecurityProfile>>();

    /**
     * Registers the five core columns when the class loads; because names must be unique, any
     * later registration of "icon", "name", "summaryDescription", "multipleInterfaceTypesIcon" or
     * "summaryAssignedHostCount" throws.
     */
    static
    {
        // Icon column: mandatory, not searchable, fixed at width 20.
        registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<SecurityProfile>("icon").displayName(
                PlatformResources.EXPORTTEXT_ICON).visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER).displayPriority(HostsBeanColumn.DisplayPriority.HIGH).columnType(HostsBeanColumn.ColumnType.ICON).isDisplayMandatory(
                true).searchable(false).width(20).build());
        // Name column: mandatory, and the only core column here given a search configurer.
        registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<SecurityProfile>("name").displayName(
                new Resource(CoreNamespace.CNS, "securityProfiles.column.name")).visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER).displayPriority(HostsBeanColumn.DisplayPriority.HIGH).columnType(
                HostsBeanColumn.ColumnType.TEXT).isDisplayMandatory(true).searchable(true).searchConfigurer(
                new HostsBeanColumn.AbstractSearchConfigurer<SecurityProfile>() {
                    @Override
                    public void addColumnToSearch(HostsBeanColumn<SecurityProfile> column,
                            AdvancedSearch2<SecurityProfile> search)
                    {
                        // Maps the column's unprefixed name to the Name column of the
                        // securityprofiles table, searched as VARCHAR text.
                        search.addSearchColumnMap(column.getUnprefixedColumnName(), "securityprofiles",
                                "Name", Types.VARCHAR);

                    }
                }).width(200).build());
        // Wide, high-priority text column for the profile's summary description.
        registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<SecurityProfile>("summaryDescription")
                .displayName(new Resource(CoreNamespace.CNS, "securityProfiles.column.summaryDescription")).visibilityTester(
                        AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER).displayPriority(HostsBeanColumn.DisplayPriority.HIGH).columnType(HostsBeanColumn.ColumnType.TEXT).searchable(true)
                        .width(600).build());
        // Low-priority HTML column, centred, whose cell content is markup rather than plain text.
        registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<SecurityProfile>(
                "multipleInterfaceTypesIcon").displayName(
                new Resource(CoreNamespace.CNS, "securityProfiles.column.multipleInterfaceTypes")).visibilityTester(
                AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER).displayPriority(HostsBeanColumn.DisplayPriority.LOW).columnType(
                HostsBeanColumn.ColumnType.HTML).searchable(false).width(80).align("center").build());
        // Low-priority, searchable text column for the number of hosts assigned to the profile.
        registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<SecurityProfile>("summaryAssignedHostCount")
                .displayName(new Resource(CoreNamespace.CNS, "securityProfiles.column.assignedHostCount")).visibilityTester(
                        AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER).displayPriority(HostsBeanColumn.DisplayPriority.LOW).columnType(HostsBeanColumn.ColumnType.TEXT).searchable(true).width(100).build());
    }

    /**
     * Rejects a name already registered under any namespace, then adds the column to both indexes
     * and rebuilds the ordered list before the icon list, since the icon list is computed from the
     * ordered one.
     */
    public static void registerColumn(Namespace namespace, HostsBeanColumn<SecurityProfile> column)
    {
        synchronized (registeredColumns)
        {
            // The check and the put share one synchronized block, so two threads registering the
            // same name cannot both succeed.
            if (registeredColumns.containsKey(column.getColumnName()))
                throw new IllegalArgumentException("A column named " + column.getColumnName()
                        + " is already registered.");

            registeredColumns.put(column.getColumnName(), column);
            columnsByNamespace.addTo(namespace, column);
            columnsInOrder = HostsBeanColumn.rebuildOrderedColumns(columnsByNamespace.getAll());
            iconColumns = HostsBeanColumn.rebuildIconColumns(columnsInOrder);
        }
    }

    /**
     * Names are removed from the name index before the namespace group is cleared, because
     * getAllFrom needs that group still present to list them.
     */
    public static void deregisterAllColumns(Namespace namespace)
    {
        synchronized (registeredColumns)
        {
            for (HostsBeanColumn column : columnsByNamespace.getAllFrom(namespace))
                registeredColumns.remove(column.getColumnName());
            columnsByNamespace.removeAllFrom(namespace);
            columnsInOrder = HostsBeanColumn.rebuildOrderedColumns(columnsByNamespace.getAll());
            iconColumns = HostsBeanColumn.rebuildIconColumns(columnsInOrder);
        }
    }

    /**
     * Not synchronized: callers get the list reference last assigned by a registry change.
     */
    public static List<HostsBeanColumn<SecurityProfile>> getColumns()
    {
        return columnsInOrder;
    }

    /**
     * Returns null when no column has that name.
     */
    public static HostsBeanColumn<SecurityProfile> getColumn(String columnName)
    {
        return registeredColumns.get(columnName);
    }

    public static List<HostsBeanColumn<SecurityProfile>> getIconColumns()
    {
        return iconColumns;
    }

    /**
     * Null until processRequest has built the tree.
     */
    private TreeviewItem treeRoot = null;

    private String treeSelected = "";

    /**
     * Filled by processRequest with the viewable profiles ordered by name; a subtree export
     * replaces it with just that subtree, so the tree and getList then show only those profiles.
     */
    private List<SecurityProfile> profileList = null;

    /**
     * Profile id to whether the user holds the delete right on it; rendered as a JavaScript array
     * by getSecurityProfileDeleteRights.
     */
    private Map<Integer, Boolean> deleteMap = new HashMap<Integer, Boolean>();

    /**
     * Tree item id to the ids of all its descendants followed by its own id.
     */
    private Map<String, List<String>> childListMap = new HashMap<String, List<String>>();

    /**
     * Settings key prefix passed to column visibility checks.
     */
    public static final String SCREEN_SETTING_KEY = "securityProfiles.";

    /**
     * Refreshed at the start of every request and used by all column visibility checks.
     */
    private boolean hideUnlicensedModules = false;

    /**
     * Postback commands run before the reload, so the tree shown afterwards reflects any duplicate
     * or delete; command failures become screen messages, while load failures are rethrown as
     * ModelException.
     */
    @Override
    public boolean processRequest() throws ModelException
    {
        // Load the user's preference for hiding unlicensed modules
        hideUnlicensedModules = isUserChooseToHideUnlicensedModules();

        if (isPostback())
        {
            // Each selected id is duplicated by its own command in turn; an exception stops the
            // loop, but duplicates already executed are not undone here.
            if (isCommand("DUPLICATE"))
                try
                {
                    List<Integer> ids = Arrays.asList(getArgumentsAsIntegers());
                    for (Integer id : ids)
                    {
                        SecurityProfileDuplicateCommand duplicateCommand = new SecurityProfileDuplicateCommand(id,
                                context);
                        duplicateCommand.execute();
                    }

                } catch (ValidationException ex)
                {
                    setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
                } catch (AuthorizationException ex)
                {
                    setMessage(ScreenBean.Severity.ERROR,
                            PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                } catch (Exception e)
                {
                    // Integrity constraint violations are shown as an "in use" warning; other
                    // errors are logged and shown as an error.
                    if (ExceptionUtilities.isIntegrityConstraintViolation(e))
                        setMessage(ScreenBean.Severity.WARNING, rm.getString("error.securityProfileInUse"));
                    else
                    {
                        log.error("Error unable to delete: ", e);
                        setMessage(ScreenBean.Severity.ERROR,
                                PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
                    }
                }
            // 
            // Delete Security Profiles
            //
            if (isCommand("DELETE"))
                try
                {
                    // All selected ids go to a single delete command rather than one command per
                    // id.
                    Integer[] ids = getArgumentsAsIntegers();
                    SecurityProfileDeleteCommand deleteCommand = new SecurityProfileDeleteCommand(Arrays
                            .asList(ids), context);
                    deleteCommand.execute();

                } catch (ValidationException ex)
                {
                    setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
                } catch (AuthorizationException ex)
                {
                    setMessage(ScreenBean.Severity.ERROR,
                            PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                } catch (Exception e)
                {
                    // Integrity constraint violations become an "in use" warning; anything else is
                    // logged and reported as an error.
                    if (ExceptionUtilities.isIntegrityConstraintViolation(e))
                        setMessage(ScreenBean.Severity.WARNING, rm.getString("error.securityProfileInUse"));
                    else
                    {
                        log.error("Error unable to delete: ", e);
                        setMessage(ScreenBean.Severity.ERROR,
                                PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
                    }
                }
        }

        // Declared outside the try so the finally block can close it whether or not loading
        // succeeds.
        TNConnection connection = null;
        try
        {
            boolean isExport = isCommand("EXPORT");

            connection = context.beginConnection();

            // Profiles are ordered by the Name column.
            Criteria crit = new Criteria();
            crit.orderBy(SecurityProfile.getSchemaTableStatic().get("Name"), true);

            // Adds the user's view restrictions on the SecurityProfileID column, so only profiles
            // the user may view are loaded.
            Security.appendToCriteriaSecurityProfileViewRestrictions(context, crit,
                    "securityprofiles", "SecurityProfileID");
            profileList = SecurityProfilePeer.doSelect(crit, connection);
             
            // 
            //  set rights for deleting 
            //
            for (SecurityProfile profile : profileList)
            {
                // One deleteMap entry is stored per loaded profile, keyed by its id.
                boolean hasRights = false;
                hasRights = canWithSecurityProfile(Rights.QualifiedRight.SECURITY_PROFILE_DELETE, profile
                        .getSecurityProfileID());
                deleteMap.put(profile.getSecurityProfileID(), hasRights);
            }

            //
            // get the security profiles to be exported. if exact one node is
            // select, export out whole tree = root + children
            //
            if (isExport)
            {
                String userAgent = request.getUserAgent();
                // True when there is no user agent, the agent lacks "safari", it contains "chrome"
                // (Chrome agents also name Safari), or the connection locale is US; for a Safari
                // agent without "chrome" on a French connection it is false, and the file name
                // comes from the US resources.
                boolean supportNonAsciiName = null == userAgent
                        || !userAgent.toLowerCase().contains("safari")
                        || userAgent.toLowerCase().contains("chrome") || Locale.US
                        .equals(connection.getLocale());
                String filename = (supportNonAsciiName ? rm.getString("securityProfiles.exportedFileName")
                        : ManagerGlobals.getCoreRM(Locale.US).getString("securityProfiles.exportedFileName"))
                        + ".xml";
                // Stays empty unless one of the export branches below fills it.
                byte[] xmlBytes = (new byte[0]);

                // The argument "exampleSecurityProfiles" selects the example export instead of
                // exporting the selection.
                if ("exampleSecurityProfiles".equals(getArgumentsAsString()))
                {
                    // Give every security profile that has no TBUID a
                    // generated one before the example profiles are exported.

                    List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelect(new Criteria(),
                            connection);
                    if (securityProfiles != null && !securityProfiles.isEmpty())
                    {
                        for (SecurityProfile currentProfile : securityProfiles)
                        {
                            // A null or empty TBUID gets a newly generated one, saved at once.
                            if (currentProfile.getTBUID() == null || currentProfile.getTBUID().isEmpty())
                            {
                                currentProfile.setTBUID((new GUIDGenerator()).toString());
                                currentProfile.save(connection);
                            }
                        }
                    }

                    // Reset the reconnaissance IP list to the loopback address
                    String RECONNAISSANCE_IP_LIST_TBUID = "7E014868-29C7-1A0E-6861-91258C368471";

                    List<IPList> lists = IPListPeer.doSelect(
                            new Criteria().where("TBUID", RECONNAISSANCE_IP_LIST_TBUID),
                            connection);
                    for (IPList list : lists)
                    {
                        list.setItems("127.0.0.1");
                        list.save(connection);
                        list.auditUpdated(connection);
                    }

                    // The example export uses its own exporter and the all-objects file name,
                    // replacing the name chosen from the user agent.
                    xmlBytes = Exporter.exportExampleSecurityProfilesToXML(rm
                            .getString("all.export.type.exampleSecurityProfiles"), connection);
                    filename = rm.getString("securityProfiles.allObjects.exportedFileName") + ".xml";
                } else
                {
                    // With no argument the whole viewable profileList loaded above is exported.
                    if (getArgumentsAsString().length() > 0)
                    {
                        Integer[] selectedProfileIDs = getArgumentsAsIntegers();
                        // Only the first selected id is used; extra ids only produce a warning.
                        Integer rootProfileID = selectedProfileIDs[0];
                        if (selectedProfileIDs.length != 1) {
                                log.warn("Multiple Security Profile IDs selected for export.  Security Profile ID is single select only.  Exporting ID : " +
                                        rootProfileID);
                        }
                        // Collects the selected profile's descendant ids; the result is filtered
                        // again by view restrictions, so the export holds only subtree profiles
                        // the user may view.
                        Set<Integer> profileAndDecendantIDs = SecurityProfileChainUtils.getDescendants(
                                rootProfileID, true, connection);
                        Criteria exportCrit = new Criteria(new Where(
                                "SecurityProfileID", Where.IN, Types.INTEGER,
                                profileAndDecendantIDs.toArray()));
                        Security.appendToCriteriaSecurityProfileViewRestrictions(context, exportCrit,
                                "securityprofiles", "SecurityProfileID");
                        profileList = SecurityProfilePeer.doSelect(exportCrit, connection);

                        // set root item's parent security profile ID to null
                        for (SecurityProfile profile : profileList)
                        {
                            if (profile.getSecurityProfileID().equals(rootProfileID))
                            {
                                profile.setParentSecurityProfileID(null);
                                break;
                            }
                        }
                    }
                    xmlBytes = Exporter.exportToXML(SecurityProfile.class, profileList, connection);
                }

                request.setAttribute("export", "xml");
                request.setAttribute("exportBytes", xmlBytes);
                request.setAttribute("exportFilename", filename);

                // Target name and id are filled only when exactly one profile was exported;
                // otherwise the event is saved with a null id and an empty name.
                String targetName = "";
                Integer targetId = null;
                if (profileList.size() == 1)
                {
                    targetName = profileList.get(0).getName();
                    targetId = profileList.get(0).getSecurityProfileID();
                }

                SystemEventPeer.saveEvent(SystemEvent.Type.SECURITY_PROFILE_EXPORTED, SecurityProfile.class,
                        targetId, targetName, connection);
            }

            // 
            // Build Tree 
            //
            Map<Integer, TreeviewItem> itemMap = new HashMap<Integer, TreeviewItem>();
            // getTreeview fills itemMap with one item per profile, keyed by profile id, and
            // returns the root.
            treeRoot = SecurityProfileChainUtils.getTreeview(itemMap, profileList, false, locale);

            for (TreeviewItem item : itemMap.values())
            {
                // Double-clicking a node calls the page's doOpen with that node's object id.
                item.setOnDblClick("doOpen(" + item.getObjectID() + ");");

                // For a node A with children B and C the list becomes [B, C, A], descendants in
                // the order getAllDescendants gives, then the node itself.
                List<TreeviewItem> childList = item.getAllDescendants().getItems();
                List<String> idList = new ArrayList<String>();
                for (TreeviewItem child : childList)
                    idList.add(child.getId());
                idList.add(item.getId());
                childListMap.put(item.getId(), idList);

            }
        } catch (Exception ex)
        {
            // Any failure while loading, exporting or building the tree is wrapped in
            // ModelException; the connection is still closed by the finally block.
            throw new ModelException("Error loading data", ex); //$NON-NLS-1$
        } finally
        {
            context.close(connection);
        }

        return true;
    }

    public List<SecurityProfile> getList()
    {
        return profileList;
    }

    public String getSettingKey()
    {
        return SCREEN_SETTING_KEY;
    }

    /**
     * Emits deleteMap as a JavaScript array named by variableName.
     */
    public String getSecurityProfileDeleteRights(String variableName)
    {
        return ScriptingUtilities.convertMapToJavascriptArray(variableName, deleteMap);
    }

    /**
     * Emits one JavaScript array per tree item, named variableName, an underscore and the item id,
     * each ending in a newline; the order follows HashMap iteration and is unspecified.
     */
    public String getSecurityProfileChildListMap(String variableName)
    {
        StringBuilder builder = new StringBuilder();
        for (String key : childListMap.keySet())
        {
            builder.append(ScriptingUtilities.convertCollectionToJavascriptArray(variableName + "_" + key,
                    childListMap.get(key)));
            builder.append("\n");
        }
        return builder.toString();
    }

    /**
     * Always false for this screen.
     */
    public boolean implementsASearchConverter()
    {
        return false;
    }

    /**
     * Unknown column names are treated as visible; known ones are checked against the context, the
     * screen settings key and the hide-unlicensed preference.
     */
    public boolean isColumnVisible(String name)
    {
        HostsBeanColumn<SecurityProfile> column = SecurityProfilesBean.getColumn(name);
        if (column != null)
        {
            return column.isVisible(context, SCREEN_SETTING_KEY, hideUnlicensedModules);
        }
        return true;
    }

    /**
     * Gets a comma-delimited list of columns to display in the table
     */
    public String getDisplayColumnNames()
    {
        // Includes only visible, non-mandatory columns that have a display name, so the mandatory
        // icon and name columns never appear; display names are encoded before joining.
        StringBuilder sb = new StringBuilder();
        boolean firstColumn = true;
        for (HostsBeanColumn<SecurityProfile> column : SecurityProfilesBean.getColumns())
        {
            if (column.isVisible(hideUnlicensedModules, context) && !column.isDisplayMandatory() && column.getDisplayName() != null)
            {
                // A separator goes before every entry except the first, so no trailing comma is
                // produced.
                if (!firstColumn)
                    sb.append(",");
                firstColumn = false;
                sb.append(column.getDisplayName().encode());
            }

        }
        return sb.toString();
    }

    /**
     * Gets a comma-delimited list of columns names in the sequence that appears on the table
     * This is stored in settings
     */
    public String getSettingColumnNames()
    {
        // Uses the same filter and order as getDisplayColumnNames, so both strings line up
        // position by position, column names here against display names there.
        StringBuilder sb = new StringBuilder();
        boolean firstColumn = true;
        for (HostsBeanColumn<SecurityProfile> column : SecurityProfilesBean.getColumns())
        {
            if (column.isVisible(hideUnlicensedModules, context) && !column.isDisplayMandatory() && column.getDisplayName() != null)
            {
                if (!firstColumn)
                    sb.append(",");
                firstColumn = false;
                sb.append(column.getColumnName());
            }

        }
        return sb.toString();
    }

    public TreeviewItem getTreeRoot()
    {
        // Null if processRequest has not run or failed before building the tree.
        return treeRoot;
    }

    public String getTreeSelected()
    {
        return treeSelected;
    }

    @Override
    public int compare(TreeviewItem item1, TreeviewItem item2)
    {
        // Orders by item text with case-sensitive String.compareTo, so "Zeta" sorts before
        // "alpha".
        return item1.getText().compareTo(item2.getText());
    }
}
