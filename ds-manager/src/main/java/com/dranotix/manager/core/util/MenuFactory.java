/*
 * Modules register menu levels and menu handlers here, in static registries keyed by namespace
 * that every factory shares. A factory is made for one menu level, and for the computer or policy
 * the editor shows. getMenuItem builds the menu on first use and keeps it, and getMenu turns it
 * into tree view items. build picks the core items for the level, calls the registered handlers at
 * fixed points, and runs the general handlers last. Registries changed after a factory has built
 * its menu do not change that factory's menu, since it is not rebuilt.
 */
package com.dranotix.manager.core.util;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.SmartFolderPeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the console's menus: the computer editor's (HOST, LIMITED_HOST), the policy editor's
 * (SECURITY_PROFILE) and the main indexes (computers, policies, events, administration). The
 * core's own items are added as the context's rights allow, then the items of the menu handlers
 * the modules registered for that kind of menu. In the editors every item's screen is given the
 * computer or policy (hostID=, securityProfileID=). An item that opens a screen runs
 * linkTo('&lt;screen path&gt;') when clicked.
 */
public class MenuFactory {

    /**
     * Only runHandlers writes to this log, when a handler throws.
     */
    private static final Log log = LogFactory.getLog(MenuFactory.class);

    /**
     * build never reads these levels; getTopNavBarMenuLevels is the only way out.
     */
    private static final ThingsByNamespace<MenuLevel> topNavBarMenuLevels = new ThingsByNamespace<>();
    /**
     * build runs these for every level, after the core items and the level's other handlers, so
     * they get the finished menu.
     */
    private static final ThingsByNamespace<AbstractMenuHandler> menuHandlers = new ThingsByNamespace<>();
    /**
     * Run only in the computer and policy editors, right after the overview item, so module
     * entries come between it and the core's other entries.
     */
    private static final ThingsByNamespace<AbstractMenuHandler> moduleMenuHandlers = new ThingsByNamespace<>();
    /**
     * Run in the policy index on the Rules folder; that folder is shown only if these handlers add
     * something to it.
     */
    private static final ThingsByNamespace<AbstractMenuHandler> commonRulesMenuHandlers = new ThingsByNamespace<>();
    /**
     * Run on the Lists folder, after its IP list and port list items.
     */
    private static final ThingsByNamespace<AbstractMenuHandler> commonListsMenuHandlers = new ThingsByNamespace<>();
    /**
     * Run on the Other folder, after its schedule, syslog and asset importance items.
     */
    private static final ThingsByNamespace<AbstractMenuHandler> commonOtherMenuHandlers = new ThingsByNamespace<>();
    /**
     * Run both in the events index (after system events) and at the end of the computer editor's
     * menu, but not in the policy editor's.
     */
    private static final ThingsByNamespace<AbstractMenuHandler> eventsMenuHandlers = new ThingsByNamespace<>();
    /**
     * Run on the administration index's root after all of the core's items.
     */
    private static final ThingsByNamespace<AbstractMenuHandler> administrationMenuHandlers = new ThingsByNamespace<>();

    // ------------------------------------------------------------------ registration

    public static void addTopNavBarMenuLevel(MenuLevel level, Namespace namespace) {
        // Keyed by namespace, so that a module's entries can be dropped all at once with the
        // matching removeAll method.
        topNavBarMenuLevels.addTo(namespace, level);
    }

    public static void removeTopNavBarMenuLevel(MenuLevel level, Namespace namespace) {
        topNavBarMenuLevels.removeFrom(namespace, level);
    }

    /** The menu levels modules added to the top navigation bar. */
    public static List<MenuLevel> getTopNavBarMenuLevels() {
        return topNavBarMenuLevels.getAll();
    }

    public static void addMenuHandler(AbstractMenuHandler handler, Namespace namespace) {
        menuHandlers.addTo(namespace, handler);
    }

    public static void removeMenuHandler(AbstractMenuHandler handler, Namespace namespace) {
        menuHandlers.removeFrom(namespace, handler);
    }

    public static void removeAllMenuHandlers(Namespace namespace) {
        menuHandlers.removeAllFrom(namespace);
    }

    public static void addModuleMenuHandler(AbstractMenuHandler handler, Namespace namespace) {
        moduleMenuHandlers.addTo(namespace, handler);
    }

    public static void removeModuleMenuHandler(AbstractMenuHandler handler, Namespace namespace) {
        moduleMenuHandlers.removeFrom(namespace, handler);
    }

    public static void removeAllModuleMenuHandlers(Namespace namespace) {
        moduleMenuHandlers.removeAllFrom(namespace);
    }

    public static void addCommonRulesMenuHandler(AbstractMenuHandler handler, Namespace namespace) {
        commonRulesMenuHandlers.addTo(namespace, handler);
    }

    public static void removeCommonRulesMenuHandler(AbstractMenuHandler handler, Namespace namespace) {
        commonRulesMenuHandlers.removeFrom(namespace, handler);
    }

    public static void removeAllCommonRulesMenuHandlers(Namespace namespace) {
        commonRulesMenuHandlers.removeAllFrom(namespace);
    }

    public static void addCommonListsMenuHandler(AbstractMenuHandler handler, Namespace namespace) {
        commonListsMenuHandlers.addTo(namespace, handler);
    }

    public static void removeCommonListsMenuHandler(AbstractMenuHandler handler, Namespace namespace) {
        commonListsMenuHandlers.removeFrom(namespace, handler);
    }

    public static void removeAllCommonListsMenuHandlers(Namespace namespace) {
        commonListsMenuHandlers.removeAllFrom(namespace);
    }

    public static void addCommonOtherMenuHandler(AbstractMenuHandler handler, Namespace namespace) {
        commonOtherMenuHandlers.addTo(namespace, handler);
    }

    public static void removeCommonOtherMenuHandler(AbstractMenuHandler handler, Namespace namespace) {
        commonOtherMenuHandlers.removeFrom(namespace, handler);
    }

    public static void removeAllCommonOtherMenuHandlers(Namespace namespace) {
        commonOtherMenuHandlers.removeAllFrom(namespace);
    }

    public static void addEventsMenuHandler(AbstractMenuHandler handler, Namespace namespace) {
        eventsMenuHandlers.addTo(namespace, handler);
    }

    public static void removeEventsMenuHandler(AbstractMenuHandler handler, Namespace namespace) {
        eventsMenuHandlers.removeFrom(namespace, handler);
    }

    public static void removeAllEventsMenuHandlers(Namespace namespace) {
        eventsMenuHandlers.removeAllFrom(namespace);
    }

    public static void addAdministrationMenuHandlers(AbstractMenuHandler handler, Namespace namespace) {
        administrationMenuHandlers.addTo(namespace, handler);
    }

    public static void removeAdministrationMenuHandler(AbstractMenuHandler handler, Namespace namespace) {
        administrationMenuHandlers.removeFrom(namespace, handler);
    }

    public static void removeAllAdministrationMenuHandlers(Namespace namespace) {
        administrationMenuHandlers.removeAllFrom(namespace);
    }

    // ------------------------------------------------------------------ links

    /**
     * The script that shows the screen in the console's content frame.
     */
    public static String getNavigateTo(ScreenPath screenPath, ILimitedContext context) {
        // escapeEcmaScript escapes quotes and backslashes in the path, so a path with an
        // apostrophe cannot end the script's string literal early.
        return "navigateTo('" + StringEscapeUtils.escapeEcmaScript(screenPath.getEffectivePath()) + "');";
    }

    /** The script a menu item runs to open its screen. */
    static String linkTo(ScreenPath screenPath) {
        // Only convert uses this, for the click of an item that has a screen.
        return "linkTo('" + StringEscapeUtils.escapeEcmaScript(screenPath.getEffectivePath()) + "');";
    }

    // ------------------------------------------------------------------ building

    private final MenuLevel level;
    /**
     * The computer for the editor's menu; runHandlers passes it to the handlers ahead of the
     * policy.
     */
    private final Host host;
    private final SecurityProfile securityProfile;
    private final TNSession session;
    /**
     * Passed to the host group tree of the computers index; other levels ignore it.
     */
    private boolean showEmptyHostGroups = true;
    /**
     * The built menu, null until getMenuItem runs or after setShowEmptyHostGroups clears it.
     */
    private MenuItem menuItem;

    /**
     * @param host the computer, for the computer editor's menu
     * @param securityProfile the policy, for the policy editor's menu
     */
    public MenuFactory(MenuLevel level, Host host, SecurityProfile securityProfile, TNSession session) {
        this.level = level;
        this.host = host;
        this.securityProfile = securityProfile;
        this.session = session;
    }

    /** Whether the computers menu shows cloud account groups that hold no computer. */
    public void setShowEmptyHostGroups(boolean showEmptyHostGroups) {
        this.showEmptyHostGroups = showEmptyHostGroups;
        // Clears the kept menu so the next getMenuItem builds it again with the new setting; a
        // menu already returned is not changed.
        this.menuItem = null;
    }

    /** The menu as items (its root's children are the entries). */
    public MenuItem getMenuItem() throws SQLException {
        // Built once per factory; later calls return the same tree, so changes a caller makes to
        // it stay.
        if (menuItem == null) {
            menuItem = build();
        }
        return menuItem;
    }

    /** The menu as the tree view shows it. */
    public TreeviewItem getMenu() throws SQLException {
        // Labels are resolved in the session's locale.
        TreeviewItem root = convert(getMenuItem(), session.getLocale());
        root.setRoot(true);
        // Only the computers index shows its root (which opens all computers); every other menu
        // hides the "root" item so its children appear as the top entries.
        root.setHiddenRoot(level != MenuLevel.COMPUTERS_INDEX);
        return root;
    }

    private MenuItem build() throws SQLException {
        ILimitedContext context = session.getContext();
        // Read once per build and handed to every handler; false when the administrator has no
        // such setting.
        boolean hideUnlicensed = Security.getAdministratorSettingAsBoolean(context, PlatformSettingsKeys.HIDE_UNLICENSED_MODULES, false);
        MenuItem root;
        // The computers index gets its root from the host group tree; every other level starts
        // from an empty, expanded "root" item.
        if (level == MenuLevel.COMPUTERS_INDEX) {
            root = computersMenu(hideUnlicensed);
        } else {
            root = new MenuItem("root", null, new Resource(CoreNamespace.CNS, "all.menu.root"), null, null);
            root.setExpanded(true);
            // A level that is null or none of these leaves the root empty for the general handlers
            // alone.
            if (level != null && level.isHostLevel()) {
                hostMenu(root, hideUnlicensed);
            } else if (level == MenuLevel.SECURITY_PROFILE) {
                securityProfileMenu(root, hideUnlicensed);
            } else if (level == MenuLevel.POLICY_INDEX) {
                policiesMenu(root, hideUnlicensed);
            } else if (level == MenuLevel.EVENTS_INDEX) {
                eventsMenu(root, hideUnlicensed);
            } else if (level == MenuLevel.ADMINISTRATION_INDEX) {
                administrationMenu(root, hideUnlicensed);
            }
        }
        // These run after hostMenu and securityProfileMenu have added their queries, so items they
        // add get no hostID= or securityProfileID=.
        runHandlers(menuHandlers, root, hideUnlicensed);
        return root;
    }

    private void runHandlers(ThingsByNamespace<AbstractMenuHandler> handlers, MenuItem root, boolean hideUnlicensed) {
        // The computer, else the policy, else null in the index menus.
        Object object = host != null ? host : securityProfile;
        for (AbstractMenuHandler handler : handlers.getAllCoreLast()) {
            // A handler that throws is logged and skipped, so one module cannot stop the menu; any
            // items it added before failing stay in it.
            try {
                handler.handle(root, level, object, hideUnlicensed, session);
            } catch (Exception e) {
                log.warn("Menu handler " + handler.getClass().getName() + " failed for " + level, e);
            }
        }
    }

    private static MenuItem item(String id, String key, String icon, ScreenPath screenPath) {
        // The label is a core resource key; the icon is optional and a null screen makes an item
        // (such as a folder) that opens nothing.
        return new MenuItem(id, null, new Resource(CoreNamespace.CNS, key), icon == null ? null : new AssetPath(CoreNamespace.CNS, icon), screenPath);
    }

    private static ScreenPath core(String screen) {
        return new ScreenPath(CoreNamespace.CNS, screen, "");
    }

    private boolean can(Rights right) {
        return Security.can(session.getContext(), right);
    }

    private void hostMenu(MenuItem root, boolean hideUnlicensed) {
        // A computer not yet saved (no ID) gets no editor entries; only the general handlers can
        // add to the menu.
        if (host == null || host.getHostID() == null) {
            return;
        }
        root.addChild(item("general", "all.menu.overview", "images/icons/computer.svg", core("HostGeneral")));
        // Module items go here so that they follow the overview and come before interfaces and the
        // other core items.
        runHandlers(moduleMenuHandlers, root, hideUnlicensed);
        root.addChild(item("interfaces", "all.menu.interfaces", "images/icons/list.svg", core("Interfaces")));
        root.addChild(item("settings", "all.menu.settings", "images/icons/settings.svg", core("AdvancedSettings")));
        root.addChild(item("updates", "all.menu.updates", "images/icons/update.svg", core("ComponentVer")));
        root.addChild(item("overrides", "all.menu.overrides", "images/icons/list.svg", core("Overrides")));
        root.addChild(item("environmentVariables", "all.menu.environmentVariables", "images/icons/list.svg", core("EnvironmentVariables")));
        runHandlers(eventsMenuHandlers, root, hideUnlicensed);
        // Run after both handler rounds, so module and event items also open their screen for this
        // computer.
        addQuery(root, "hostID=" + host.getHostID());
    }

    private void securityProfileMenu(MenuItem root, boolean hideUnlicensed) {
        // As in hostMenu, a policy with no ID gets no editor entries.
        if (securityProfile == null || securityProfile.getSecurityProfileID() == null) {
            return;
        }
        root.addChild(item("general", "all.menu.overview", "images/icons/policy.svg", core("SecurityProfileGeneral")));
        runHandlers(moduleMenuHandlers, root, hideUnlicensed);
        root.addChild(item("interfaceTypes", "all.menu.interfaceTypes", "images/icons/list.svg", core("InterfaceTypes")));
        root.addChild(item("settings", "all.menu.settings", "images/icons/settings.svg", core("AdvancedSettings")));
        root.addChild(item("overrides", "all.menu.overrides", "images/icons/list.svg", core("Overrides")));
        root.addChild(item("environmentVariables", "all.menu.environmentVariables", "images/icons/list.svg", core("EnvironmentVariables")));
        // The event handlers are not run here: the policy editor has no events entries of its own.
        addQuery(root, "securityProfileID=" + securityProfile.getSecurityProfileID());
    }

    /** Gives every item's screen the query (before its own). */
    private static void addQuery(MenuItem item, String query) {
        // The root of an editor menu has no screen, so only its descendants change; the walk goes
        // down the whole tree.
        ScreenPath path = item.getScreenPath();
        if (path != null) {
            String own = path.getQueryString();
            // With host 5, an item for Overrides with no query gets "hostID=5", and one whose own
            // query is "tab=2" gets "hostID=5&tab=2".
            item.setScreenPath(new ScreenPath(path.getNamespace(), path.getScreen(), own == null || own.isEmpty() ? query : query + "&" + own));
        }
        for (MenuItem child : item.getChildren()) {
            addQuery(child, query);
        }
    }

    private MenuItem computersMenu(boolean hideUnlicensed) throws SQLException {
        // The tree's root and groups come from HostGroupUtilities; showEmptyHostGroups is passed
        // through to it.
        MenuItem root = HostGroupUtilities.buildTree(true, true, true, true, true, showEmptyHostGroups,
                HostGroupUtilities.VISIBILITY_VIEWABLE_WITH_PARENTS, null, session);
        // Clicking the root lists all computers.
        root.setScreenPath(new ScreenPath(CoreNamespace.CNS, "Hosts", "all=true"));
        // Walks every item of the tree; a group with an object ID and no screen yet opens the
        // computers list for that group, so group 12 gets "hostGroupID=12", while the root and
        // items that already have a screen keep theirs.
        for (MenuItem group : root.getAll()) {
            if (group != root && group.getObjectID() != null && group.getScreenPath() == null) {
                group.setScreenPath(new ScreenPath(CoreNamespace.CNS, "Hosts", "hostGroupID=" + group.getObjectID()));
            }
        }
        // Added after the walk above, so the smart folder items keep their own screens; the folder
        // item itself opens the smart folder screen.
        MenuItem smartFolders = item("smart_folders", "all.menu.smartFolders", "images/icons/smart_folder.svg", core("SmartFolder"));
        // Every smart folder the session reads with empty criteria becomes a child named by its
        // own name (not a resource) and opens the computers list with smartFolderID=.
        for (SmartFolder folder : SmartFolderPeer.doSelect(new Criteria(), session)) {
            smartFolders.addChild(MenuItem.named("smart_folder_" + folder.getSmartFolderID(), null, folder.getName(),
                    new AssetPath(CoreNamespace.CNS, "images/icons/smart_folder.svg"),
                    new ScreenPath(CoreNamespace.CNS, "Hosts", "smartFolderID=" + folder.getSmartFolderID())));
        }
        root.addChild(smartFolders);
        return root;
    }

    private void policiesMenu(MenuItem root, boolean hideUnlicensed) {
        root.addChild(item("securityProfiles", "all.menu.securityProfiles", "images/icons/policy.svg", core("SecurityProfiles")));

        // Common Objects has no screen of its own; its three folders are filled first and each is
        // added only if it ended up with children.
        MenuItem common = item("commonObjects", "all.menu.commonObjects", "images/icons/folder.svg", null);
        common.setExpanded(true);
        MenuItem rules = item("rules", "all.menu.rules", "images/icons/folder.svg", null);
        runHandlers(commonRulesMenuHandlers, rules, hideUnlicensed);
        MenuItem lists = item("lists", "all.menu.lists", "images/icons/folder.svg", null);
        lists.addChild(item("ipLists", "all.menu.ipLists", "images/icons/list.svg", core("IPLists")));
        lists.addChild(item("portLists", "all.menu.portLists", "images/icons/list.svg", core("PortLists")));
        runHandlers(commonListsMenuHandlers, lists, hideUnlicensed);
        MenuItem other = item("other", "all.menu.other", "images/icons/folder.svg", null);
        other.addChild(item("schedules", "all.menu.schedules", "images/icons/schedule.svg", core("Schedules")));
        other.addChild(item("syslogConfigurations", "all.menu.syslogConfigurations", "images/icons/list.svg", core("SyslogConfigurations")));
        other.addChild(item("hostAssetImportances", "all.menu.hostAssetImportances", "images/icons/list.svg", core("HostAssetImportances")));
        runHandlers(commonOtherMenuHandlers, other, hideUnlicensed);
        // The folders keep this order; the Lists and Other folders always have core items, so only
        // Rules can be left out.
        for (MenuItem group : new MenuItem[] { rules, lists, other }) {
            if (group.hasChildren()) {
                common.addChild(group);
            }
        }
        root.addChild(common);
    }

    private void eventsMenu(MenuItem root, boolean hideUnlicensed) {
        root.addChild(item("systemEvents", "all.menu.systemEvents", "images/icons/event.svg", core("Events")));
        runHandlers(eventsMenuHandlers, root, hideUnlicensed);
        root.addChild(item("tags", "all.menu.tags", "images/icons/tag.svg", core("Tags")));
        root.addChild(item("reports", "all.menu.reports", "images/icons/report.svg", core("Reports")));
        // Recurring reports are offered only with the right to view tasks.
        if (can(Rights.Right.TASK_VIEW)) {
            root.addChild(item("reportRecurring", "all.menu.reportRecurring", "images/icons/schedule.svg", core("ReportRecurring")));
        }
    }

    private void administrationMenu(MenuItem root, boolean hideUnlicensed) {
        ILimitedContext context = session.getContext();
        if (can(Rights.Right.SETTINGS_VIEW)) {
            root.addChild(item("settings", "all.menu.systemSettings", "images/icons/settings.svg", core("Settings")));
        }
        if (can(Rights.Right.TASK_VIEW)) {
            root.addChild(item("scheduledTasks", "all.menu.scheduledTasks", "images/icons/schedule.svg", core("ScheduledTasks")));
        }
        // Tenants are shown only to the primary tenant, with the right to view them, and only when
        // the manager runs several tenants.
        if (context.isT0() && can(Rights.Right.VIEW_TENANTS) && ManagerGlobals.isMultiTenant(context)) {
            root.addChild(item("tenants", "all.menu.tenants", "images/icons/tenant.svg", core("Tenants")));
        }
        if (context.isT0() && can(Rights.Right.MANAGE_NODES)) {
            root.addChild(item("managerNodes", "all.menu.managerNodes", "images/icons/manager.svg", core("NodeManager")));
        }
        // The user folder is built first and added only if at least one of the rights below gives
        // it an entry.
        MenuItem users = item("userManagement", "all.menu.userManagement", "images/icons/folder.svg", null);
        if (can(Rights.Right.ADMINISTRATOR_VIEW)) {
            users.addChild(item("administrators", "all.menu.administrators", "images/icons/user.svg", core("Administrators")));
        }
        if (can(Rights.Right.ADMINISTRATOR_ROLE_VIEW)) {
            users.addChild(item("administratorRoles", "all.menu.administratorRoles", "images/icons/role.svg", core("AdministratorRoles")));
        }
        if (can(Rights.Right.CONTACT_VIEW)) {
            users.addChild(item("contacts", "all.menu.contacts", "images/icons/contact.svg", core("Contacts")));
        }
        // Identity providers also need the SAML visibility test to pass for the context.
        if (can(Rights.Right.SAML_IDENTITY_PROVIDER_VIEW) && SAMLVisibilityTester.getInstance().isVisible(context)) {
            users.addChild(item("identityProviders", "all.menu.identityProviders", "images/icons/user.svg", core("SAMLFederation")));
        }
        if (users.hasChildren()) {
            root.addChild(users);
        }
        if (can(Rights.Right.SYSTEM_INFORMATION_VIEW)) {
            root.addChild(item("systemInformation", "all.menu.systemInformation", "images/icons/info.svg", core("SystemInformation")));
        }
        if (can(Rights.Right.LICENSE_VIEW)) {
            root.addChild(item("licenses", "all.menu.licenses", "images/icons/license.svg", core("Licenses")));
        }
        // As with user management, the updates folder shows only if the right to view updates or,
        // for the primary tenant, to create agent installers adds something.
        MenuItem updates = item("updates", "all.menu.updates", "images/icons/folder.svg", null);
        if (can(Rights.Right.MANAGE_UPDATE_VIEW)) {
            updates.addChild(item("securityUpdates", "all.menu.securityUpdates", "images/icons/update.svg", core("SecurityUpdates")));
            updates.addChild(item("software", "all.menu.software", "images/icons/update.svg", core("Software")));
        }
        if (context.isT0() && can(Rights.Right.AGENT_INSTALLER_CREATE)) {
            updates.addChild(item("agentInstallers", "all.menu.localSoftware", "images/icons/update.svg", core("AgentInstallers")));
        }
        if (updates.hasChildren()) {
            root.addChild(updates);
        }
        // Administration handlers get the root, so their items follow all of the core's.
        runHandlers(administrationMenuHandlers, root, hideUnlicensed);
    }

    // ------------------------------------------------------------------ tree view

    /**
     * The tree view of an item: its ID, object ID, label, icon, and, for an item with a screen,
     * a click that opens it (linkTo).
     */
    static TreeviewItem convert(MenuItem menuItem, Locale locale) {
        TreeviewItem item = new TreeviewItem();
        item.setId(menuItem.getId());
        item.setObjectID(menuItem.getObjectID());
        item.setText(menuItem.getLabel(locale));
        if (menuItem.getIcon() != null) {
            item.setIcon(menuItem.getIcon().getEffectivePath());
        }
        StringBuilder onclick = new StringBuilder();
        // A disabled item gets no linkTo, but its own onClick is still kept; an enabled one runs
        // linkTo first, then its own script, for example "linkTo('...');doMore()".
        if (menuItem.getScreenPath() != null && !menuItem.isDisabled()) {
            onclick.append(linkTo(menuItem.getScreenPath()));
        }
        if (menuItem.getOnClick() != null) {
            onclick.append(menuItem.getOnClick());
        }
        // The tree item gets an onclick only when one of the two scripts is present.
        if (onclick.length() > 0) {
            item.setOnclick(onclick.toString());
        }
        if (menuItem.getOnDblClick() != null) {
            item.setOnDblClick(menuItem.getOnDblClick());
        }
        item.setOpen(menuItem.isExpanded());
        item.setTextDisabled(menuItem.isDisabled());
        // The children are copied into a new list before the recursion walks them.
        List<MenuItem> children = new ArrayList<>(menuItem.getChildren());
        for (MenuItem child : children) {
            item.addChild(convert(child, locale));
        }
        return item;
    }
}
