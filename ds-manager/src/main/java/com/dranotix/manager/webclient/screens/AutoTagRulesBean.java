/*
 * Backs the auto-tag rules list screen. processRequest reads the optional eventType parameter and
 * applies sorting, paging and grouping, saving any changes as administrator settings. It then runs
 * a DELETE, RUNNOW or SAVE command if one was sent. Last, it loads the rules, keeps those matching
 * the event type's mask, resolves criteria hosts, fills in summary fields and builds per-rule
 * rights. A static registry maps rule type integers to AutoTagRulesCustomization objects, and the
 * view getters use the entry for the current eventType for the title, empty-list text, toolbar,
 * TES screen and the apply-tags-to-groups control. processRequest must run before getList,
 * getDeleteRights or getRunRights, because they read state it sets.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.ScriptingUtilities;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.AutoTagRuleDeleteCommand;
import com.dranotix.manager.core.command.AutoTagRuleRunCommand;
import com.dranotix.manager.core.command.Command;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AutoTagRule;
import com.dranotix.manager.core.db.AutoTagRulePeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.security.SpecialAutoTagRuleRights;
import com.dranotix.manager.core.tagging.TaggingStatics;
import com.dranotix.manager.core.tagging.TaggingSystem;
import com.dranotix.manager.core.util.AuditAdministratorProvider;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostFilterLists;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AutoTagRulesBean extends ScreenBean {

    public static final int DIALOG_DEFAULT_HEIGHT = 540;
    /**
     * Null until processRequest loads data; after postSelect it holds the sorted, grouped and
     * paged rules that the view shows.
     */
    private List<AutoTagRule> list = null;
    private Sorting2<AutoTagRule> sorting = new Sorting2<AutoTagRule>();
    private Paging2 paging = new Paging2();
    private Grouping2 grouping = new Grouping2();

	/**
	 * Refreshed only when the request's eventType has a registered customization; otherwise it
	 * keeps its previous value, which starts as false.
	 */
	private boolean applyTagsToGroups = false;
    private final Integer ALL_EVENTS = new Integer(0);
    /**
     * Stays ALL_EVENTS unless the request carries an eventType parameter; getTitle,
     * pruneForEventType and the customization getters all key off this value.
     */
    private Integer eventType = ALL_EVENTS;
    public static final String SCREEN_SETTING_KEY = "autoTagRules.";

    /**
     * Null until processRequest finishes loading, so getDeleteRights and getRunRights depend on
     * that call having succeeded first.
     */
    private SpecialAutoTagRuleRights rights = null;

    /**
     * The implementing screen for a particular event type should register its
     * non-standard aspects with this bean.
     */
    public static class AutoTagRulesCustomization {
        private final boolean tesSupported;
        private final ScreenPath tesScreen;
        private final Resource title;
        private final Resource noItemsResource;
        private final Resource objectSingular;
        private final Resource objectPlural;

        /**
         * tesScreen may be null, in which case getTesScreen returns an empty string.
         * noItemsResource may be null, in which case the bean falls back to the general no-items
         * text.
         */
        public AutoTagRulesCustomization(boolean isTesSupported, ScreenPath tesScreen,
                Resource titleResource, Resource noItemsResource, Resource objectSingular,
                Resource objectPlural) {
            this.tesSupported = isTesSupported;
            this.tesScreen = tesScreen;
            this.noItemsResource = noItemsResource;
            this.title = titleResource;
            this.objectSingular = objectSingular;
            this.objectPlural = objectPlural;
        }

        public boolean isTesSupported() {
            return tesSupported;
        }

        /**
         * @return The effective path of the TES screen, or an empty string if
         * there is none.
         */
        public String getTesScreen() {
            if (tesScreen == null) {
                return "";
            }
            return tesScreen.getEffectivePath();
        }

        public Resource getTitle() {
            return title;
        }

        public Resource getNoItemsResource() {
            return noItemsResource;
        }

        public Resource getObjectSingular() {
            return objectSingular;
        }

        public Resource getObjectPlural() {
            return objectPlural;
        }

        /**
         * This convenience method enables sub-types to return the appropriate type
         * of toolbar.
         * @return True if the the extension should show a toolbar.
         */
        public boolean getShowToolbar() {
            return false;
        }

        /**
         * Derived classes will often need extra settings on the screen. This is
         * a convenient means to announce the ID of the checkbox that displays a
         * setting.
         * @return null in the base class.
         */
        public String getApplyTagsToGroupsId() {
            return null;
        }

        /**
         * Gets the label for the controls that display the value of the setting.
         * @return null in the base class.
         */
        public Resource getApplyTagsToGroupsLabel() {
            return null;
        }

        /**
         * The base form reports false without reading the connection, so processRequest leaves
         * applyTagsToGroups false for such types.
         */
        public boolean getApplyTagsToGroups(TNConnection application) throws SQLException {
            return false;
        }

        /**
         * A null result means nothing changed worth auditing; the SAVE branch of processRequest
         * then skips the audit event, the commit and the notifications.
         */
        public String saveNewApplyTagsToGroups(boolean newValue, TNTransaction application) throws SQLException {
            return null;
        }
    }

    /**
     * Concrete subclasses must read and store the apply-tags-to-groups setting themselves. This
     * class only keeps the checkbox id and label the screen needs to render it, and turns the
     * toolbar on.
     */
    public static abstract class AutoTagRulesCustomizationWithToolbar extends AutoTagRulesCustomization {

        private final String applyTagsToGroupsId;
        private final Resource applyTagsToGroupsLabel;

        public AutoTagRulesCustomizationWithToolbar(boolean isTesSupported, ScreenPath tesScreen,
                Resource titleResource, Resource noItemsResource, Resource objectSingular,
                Resource objectPlural, String applyTagsToGroupsId, Resource applyTagsToGroupsLabel) {

            super(isTesSupported, tesScreen, titleResource, noItemsResource, objectSingular, objectPlural);
            this.applyTagsToGroupsId = applyTagsToGroupsId;
            this.applyTagsToGroupsLabel = applyTagsToGroupsLabel;
        }

        @Override
        public boolean getShowToolbar() {
            return true;
        }

        @Override
        public String getApplyTagsToGroupsId() {
            return applyTagsToGroupsId;
        }

        @Override
        public Resource getApplyTagsToGroupsLabel() {
            return applyTagsToGroupsLabel;
        }

        @Override
        public abstract boolean getApplyTagsToGroups(TNConnection application) throws SQLException;

        @Override
        public abstract String saveNewApplyTagsToGroups(boolean newValue, TNTransaction application) throws SQLException;
    }

    // This contains the registered extensions, keyed by type.
    private static Map<Integer, AutoTagRulesCustomization> registeredCustomizers = Collections.synchronizedMap(new HashMap<Integer, AutoTagRulesCustomization>());
    // Index ability to deregister in bulk.
    private static ThingsByNamespace<Integer> customizersByNamespace = new ThingsByNamespace<Integer>();

    static {
        // Registers the built-in type 1 at class load, with no TES screen and no custom no-items
        // text. registerCustomization throws if type 1 is not yet known to TaggingStatics, and
        // that exception would abort initialisation of this class.
        AutoTagRulesCustomization customization = new AutoTagRulesCustomization(false, null,
                new Resource(CoreNamespace.CNS, "autoTagRules.title.type.1"),
                null,
                new Resource(CoreNamespace.CNS, "all.tagging.type.singular.1"),
                new Resource(CoreNamespace.CNS, "all.tagging.type.plural.1"));
        registerCustomization(CoreNamespace.CNS, 1, customization);
    }

    /**
     * Registers a customization for one rule type. The type must already be
     * registered with the tagging system, and only one customization may be
     * registered per type.
     * @param namespace
     * @param type
     * @param rulesExtension
     */
    public static void registerCustomization(Namespace namespace, int type, AutoTagRulesCustomization rulesExtension) throws IllegalArgumentException {
        Integer integerType = type;
        synchronized (registeredCustomizers) {
            // The duplicate check comes before the tagging-system check, so registering type 1 a
            // second time reports "already registered" even if the tagging system has since
            // dropped that type.
            if (registeredCustomizers.containsKey(integerType)) {
                throw new IllegalArgumentException("A rules extension for type " + type + " is already registered.");
            }
            if (!TaggingStatics.isTypeRegistered(type)) {
                throw new IllegalArgumentException(
                        "Type " + type + " has not been registered with the tagging system. " +
                        "It must be registered with " + TaggingStatics.class.getSimpleName() + " " +
                        "before registering with this bean."
                        );
            }
            registeredCustomizers.put(integerType, rulesExtension);
            customizersByNamespace.addTo(namespace, integerType);
        }
    }

    public static void deregisterAllCustomizations(Namespace namespace) {
        synchronized (registeredCustomizers) {
            // Removes every type the namespace registered from the map, then clears the
            // namespace's index entry, so the same types can be registered again later.
            for (Integer integerType : customizersByNamespace.getAllFrom(namespace)) {
                registeredCustomizers.remove(integerType);
            }
            customizersByNamespace.removeAllFrom(namespace);
        }
    }

    public static AutoTagRulesCustomization getCustomizationForType(int type) {
        // Returns null for unregistered types; every caller in this bean treats null as "use the
        // defaults".
        return registeredCustomizers.get(type);
    }

    @Override
    public boolean processRequest() throws ModelException {
        // Process the request
        AutoTagRulesCustomization customizer = null;
        // Without an eventType parameter the customizer stays null. SAVE is then refused with the
        // rights message, and the rule-specific setting is not reloaded.
        if (getParameterAsInteger("eventType") != null) {
            eventType = getParameterAsInteger("eventType");
            customizer = getCustomizationForType(eventType);
        }

        // Sort column definitions are set up first. Helpers2.processRequest then applies the
        // request's sorting, paging and grouping, falling back to the administrator's saved sort
        // column (default "name"), direction (default ascending), page size and group column
        // (default none).
        SortingDefinitions.setSortingForAutoTagRules(sorting);
        grouping.setLocale(locale);
        Helpers2.processRequest(request, sorting, paging, null, grouping, "mainTable",
            getAdministratorSettingAsString(new AdminSettingKey(namespace, "autoTagRules.sortColumnName"), "name"),
            getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, "autoTagRules.sortAsc"), true),
            getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE),
            getAdministratorSettingAsString(new AdminSettingKey(namespace, "autoTagRules.groupByColumnName"), ""),
            "");

        // Saved only when the request changed them, so the next visit to the screen restores the
        // same sort and grouping.
        if (sorting.isChanged()) {
            setAdministratorSettingAsString(new AdminSettingKey(namespace, "autoTagRules.sortColumnName"), sorting.getColumnName());
            setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, "autoTagRules.sortAsc"), sorting.isAsc());
        }
        if (grouping.isChanged()) {
            setAdministratorSettingAsString(new AdminSettingKey(namespace, "autoTagRules.groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
        }

        // Process the delete command
        if (isCommand("DELETE")) {
            // A rights failure and any other failure give different messages. Either way
            // processRequest goes on to reload the list rather than failing the request.
            try {
                Integer [] ids = getArgumentsAsIntegers();
                Command deleteCommand = new AutoTagRuleDeleteCommand(Arrays.asList(ids), context);
                deleteCommand.execute();
            } catch (AuthorizationException ex) {
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            } catch (Exception e) {
                log.error("Error unable to delete: ", e);
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
            }
        } else if (isCommand("RUNNOW")) {
            try {
                Integer [] ids = getArgumentsAsIntegers();
                Command runCommand = new AutoTagRuleRunCommand(Arrays.asList(ids), context);
                runCommand.execute();
				// Reached only if execute returned without throwing, so the success message never
				// appears alongside an error.
				setMessage(Severity.INFO, rm.getString("autoTagRules.runNowSuccess"));
            } catch (AuthorizationException ex) {
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            } catch (Exception e) {
                log.error("Error unable to run auto-tag rule: ", e);
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
            }
        } else if (isCommand("SAVE")) {
            // Needs SETTINGS_UPDATE and a customizer for the request's eventType. The checkbox
            // value is read from the parameter named by the customizer's id. The audit event is
            // written in the same transaction and committed with it. Managers are notified and the
            // tagging system updated only after that commit. When no audit string comes back
            // nothing is committed, and try-with-resources closes the transaction.
            try (TNTransaction transaction = context.beginTransaction()) {

                if (!(can(Rights.Right.SETTINGS_UPDATE) && (customizer != null))) {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                } else {
                    String auditString = customizer.saveNewApplyTagsToGroups(getParameterAsBoolean(customizer.getApplyTagsToGroupsId()),  transaction);
                    if (auditString != null) {
                        SystemEventPeer.saveEvent(SystemEvent.Type.SYSTEM_SETTINGS_SAVED, auditString, transaction);
                        context.commit(transaction);
                        ManagerMessages.createManagerMessage(ManagerMessages.Type.NOTIFY_SETTINGS_CHANGED, null, null, context);
                        TaggingSystem.update(context);
                    }
                }
            } catch (Exception ex) {
                log.error("Error unable update logInspectionApplyTagsToGroups setting: ", ex);
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
            }
        }

        // Declared outside the try so the finally block can close it if loading fails partway; it
        // is set to null after the explicit close, so on the normal path the finally call receives
        // null.
        TNConnection connection = null;
        try {
        	// create the HostFilterLists object
        	HostFilterLists hfl = new HostFilterLists(new HostFilter(0, null, null, null, null, context), context);
        	
        	// Load the data
            connection = context.beginConnection();

            // Get the rule-specific settings...
            if (customizer != null) {
                applyTagsToGroups = customizer.getApplyTagsToGroups(connection);
            }

            List<Administrator> administrators = AdministratorPeer.doSelect(new Criteria(), connection);
            AuditAdministratorProvider aap = new AuditAdministratorProvider();
			
            Criteria crit = new Criteria();
            // Paging is done in Java by postSelect on the loaded list. Here that list is also what
            // remains after pruneForEventType has dropped rules of other types.
            paging.setForceJavaPaging(true);
            Helpers2.preSelect(crit, sorting, paging, null, grouping);
            // Rules flagged DeleteOnComplete are left out of the list.
            crit.where("DeleteOnComplete", false);
            
            list = AutoTagRulePeer.doSelect(crit, connection);
            list = pruneForEventType(list);
            
            // Criteria type 2 rules refer to a host; fall back to its history if it no longer exists
            List<Host> criteriaHosts = new ArrayList<Host>();
            for (AutoTagRule r : list) {
                if(r.getCriteriaType() == 2) {
                    if(r.getCriteriaHostID() != null) {
                        // An SQLException from the primary-key lookup is treated as the host no
                        // longer existing, and its state as of now is taken from the event
                        // history. A null result is skipped, so criteriaHosts can be shorter than
                        // the number of type 2 rules.
                        try {
                            criteriaHosts.add(HostPeer.retrieveByPK(r.getCriteriaHostID(), connection));
                        } catch (SQLException ex) {
                            Host h = SystemEventPeer.getPersistentObjectFromHistory(Host.class, r.getCriteriaHostID(), new Date(), connection);
                            if(h != null) {
                                criteriaHosts.add(h);
                            }
                        }
                    }
                }
            }
            
		        AutoTagRulePeer.populateSummaryFields(list, administrators, aap, 
                  hfl.getHosts(), hfl.getSmartFolders(), hfl.getHostGroups(), hfl.getSecurityProfiles(), criteriaHosts, connection);
            // Applies the requested sort, grouping and page to the pruned list in Java, so the
            // list and the rights built next cover only the rows the view shows.
            Helpers2.postSelect(list, crit, sorting, paging, null, grouping, context);

            context.close(connection);
            connection = null;
            
            // Built from the final list after the connection is closed, so the rights maps cover
            // exactly the rules the view will show.
            rights = new SpecialAutoTagRuleRights(list, context);
        } catch (Exception ex) {
            // Any loading failure, including from the host history fallback or the rights
            // construction, surfaces as a ModelException.
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(connection);
        }

        return true;
    }

    /**
     * Return the list of AutoTagRule's returned by the query.
     * @return the list
     */
    public List<AutoTagRule> getList() {
        return list;
    }

    public Sorting2<AutoTagRule> getSorting() {
        return sorting;
    }

    public Paging2 getPaging() {
        return paging;
    }

    public Grouping2 getGrouping() {
        return grouping;
    }

    public String getSettingKey() {
        return SCREEN_SETTING_KEY;
    }

    /**
     * @param variableName The JS variable that will be created.
     */
    public String getDeleteRights(String variableName) {
        // Turns the per-rule delete rights map into a JavaScript array declaration named
        // variableName for the page script.
        return ScriptingUtilities.convertMapToJavascriptArray(variableName, rights.getDeleteRights());
    }
    
    /**
     * @param variablename The JS variable that will be created.
     */
    public String getRunRights(String variablename) {
        return ScriptingUtilities.convertMapToJavascriptArray(variablename, rights.getRunRights());
    }

    /**
     * This overload passes a default of 0 to screenWidth, while the Locale overload passes 900.
     */
    public static int getWidth(ResourceManager rm) {
        return new CommonBean.Width(rm.getLocale()).screenWidth(CoreNamespace.CNS, "autoTagRules", 0);
    }

    public int getEventType() {
        return eventType;
    }

	public boolean getApplyTagsToGroups() {
		return applyTagsToGroups;
	}

    @Override
    public String getTitle() {
        // The title is the screen's main title, a space, then the type title. For eventType 1 the
        // built-in customization supplies "autoTagRules.title.type.1". Unregistered types read the
        // "<screenID>.title.type.<eventType>" resource. Any Throwable yields an empty title.
        String title = "";

        try {
            String titleMain = getResource(getScreenID() + ".title").getString(locale);
            String titleType;

            AutoTagRulesCustomization extension = registeredCustomizers.get(eventType);

            if (extension == null) {
                titleType = getResource(getScreenID() + ".title.type." + eventType).getString(locale);
            } else {
                titleType = extension.getTitle().getString(locale);
            }
            title = titleMain + " " + titleType;
        } catch (Throwable t) {
            title = "";
        }
        return title;
    }

    public boolean canCreateNew() {
        return can(Rights.Right.TAG);
    }

    /**
     * A rule is kept when its type mask contains every bit of eventType. With eventType 4, a mask
     * of 6 gives 6 & 4 = 4 and is kept, while a mask of 3 gives 0 and is dropped. When eventType
     * is still ALL_EVENTS, every rule is kept.
     */
    private List<AutoTagRule> pruneForEventType(List<AutoTagRule> allRules) {
        if (eventType == ALL_EVENTS) {
            return allRules;
        }

        int t = eventType;
        List<AutoTagRule> returnList = new ArrayList<AutoTagRule>();

        for (AutoTagRule rule : allRules) {
            if ((rule.getTypeMask() & t) == t) {
                returnList.add(rule);
            }
        }
        return returnList;
    }

    public boolean isTesSupportedForEventType() {
        AutoTagRulesCustomization extension = registeredCustomizers.get(eventType);

        // If there is no custom rule for a type, presume TES is not supported.
        if (extension == null) {
            return false;
        }
        return extension.isTesSupported();
    }

    public String getTextForNoItems() {
        AutoTagRulesCustomization extension = registeredCustomizers.get(eventType);
        // Falls back to the general message both when the type has no customization and when its
        // customization has no no-items resource.
        if ((extension == null) || (extension.getNoItemsResource() == null)) {
            return rm.getString("all.tagging.noItems.general");
        }
        return extension.getNoItemsResource().getString(locale);
    }

    public boolean getShowToolbar() {
        AutoTagRulesCustomization extension = registeredCustomizers.get(eventType);

        // If there is no custom rule for a type, presume no toolbar will be displayed.
        if (extension == null) {
            return false;
        }
        return extension.getShowToolbar();
    }

    public String getTesScreen() {
        AutoTagRulesCustomization extension = registeredCustomizers.get(eventType);

        // If there is no custom rule for a type, presume TES will not be supported.
        if (extension == null) {
            return "";
        }
        return extension.getTesScreen();
    }

    /**
     * Returns an empty string for an unregistered type; a registered base customization yields
     * null instead.
     */
    public String getApplyTagsToGroupsId() {
        AutoTagRulesCustomization extension = registeredCustomizers.get(eventType);
        if (extension == null) {
            return "";
        }

        return extension.getApplyTagsToGroupsId();
    }

    public String getApplyTagsToGroupsLabel() {
        AutoTagRulesCustomization extension = registeredCustomizers.get(eventType);
        if (extension == null) {
            return "";
        }

        return extension.getApplyTagsToGroupsLabel().getString(locale);
    }

    /**
     * Same screen width lookup as the ResourceManager overload, but with 900 as the default.
     */
    public static int getWidth(Locale locale) {
        return new CommonBean.Width(locale).screenWidth(CoreNamespace.CNS, "autoTagRules", 900);
    }
}
