/*
 * Abstract base for manager web page beans: init binds a namespace, the user context, a
 * locale-based Width and that namespace's administrator setting manager, and the other methods
 * read those fields, so init has to run before them. Subclasses use it to build keys scoped to the
 * namespace, to run permission checks through Security with the stored context, to read and write
 * administrator settings, to classify the browser and OS from the user agent, and to prune
 * component update lists. The nested Width and Height classes resolve localized dimension keys.
 * Per-screen, per-wizard and per-menu keys fall back to a general value.
 */
package com.dranotix.manager.webclient;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.BaseCommonBean;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.FeatureGlobals;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.au.ComponentSelector;
import com.dranotix.manager.core.au.ComponentSignature;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.platform.api.AdministratorSettingManager;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.HeightKey;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.RPCName;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.ui.IHeight;
import com.pelsavio.ds.platform.objects.ui.IWidth;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds per-request state in public fields that init fills. Nearly every helper dereferences
 * namespace, context or administratorSettingManager, so calling one on an uninitialized bean
 * throws a NullPointerException.
 */
public abstract class CommonBean extends BaseCommonBean
{
    /**
     * Stays null until init runs. Every getAdministratorSetting and setAdministratorSetting method
     * goes through it.
     */
    public AdministratorSettingManager administratorSettingManager = null;
    public Namespace namespace;
    public UserContext context;
    /**
     * Built once in init from the locale. No Height instance is kept; callers construct one
     * themselves.
     */
    public Width width;

    public void init(Namespace namespace,
        AdvancedHttpServletRequest request,
        HttpServletResponse response,
        ServletContext servletContext,
        ResourceManager r, ResourceManager coreR, UserContext userContext)
    {
        // The base init receives the user context's locale. The Width built at the end of this
        // method reads the inherited locale field after this call returns.
        super.init(request, response, servletContext,
                    r, coreR, userContext.getLocale());

        this.context = userContext;
        this.namespace = namespace;
        // The manager is looked up for the namespace passed in here. Settings read or written
        // through this bean therefore belong to that namespace's platform.
        this.administratorSettingManager = Platform.getPlatform(this.namespace).getAdministratorSettingManager();
        this.width = new Width(this.locale);
    }

    public Namespace getNamespace()
    {
        return namespace;
    }

    /**
     * Pairs the bean's namespace with a plain key name. getAdminBoolean and getAdminString build
     * their keys this way.
     */
    public AdminSettingKey getAdminSettingKey(String key)
    {
        return new AdminSettingKey(namespace, key);
    }

    public String getNamespaceDatabasePrefix()
    {
        return this.namespace.asDatabasePrefix();
    }

    public Resource getResource(String code)
    {
        return new Resource(this.namespace, code);
    }

    public Resource getResource(String code, Object... params)
    {
        return new Resource(this.namespace, code, params);
    }

    public AssetPath getAssetPath(String name)
    {
        return new AssetPath(this.namespace, name);
    }

    public ScreenPath getScreenPath(String name, String extension)
    {
        return new ScreenPath(this.namespace, name, extension);
    }

    public RPCName getRPCName(String name)
    {
        return new RPCName(this.namespace, name);
    }

    public boolean canWithHostGroup(Rights require, Integer hostGroupID)
    {
        return Security.canWithHostGroup(context, require, hostGroupID);
    }

    public boolean canWithHost(Rights require, Integer hostID)
    {
        return Security.canWithHost(context, require, hostID);
    }

    /**
     * All-or-nothing check: it returns false at the first host the context lacks the rights on and
     * skips the rest. An empty array passes. For ids {4, 7, 9} with no rights on 7, host 9 is
     * never checked.
     */
    public boolean canWithHosts(Rights require, Integer [] hostIDs)
    {
        for (Integer hostID : hostIDs)
        {
            if (!Security.canWithHost(context, require, hostID))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Same short-circuit rule as canWithHosts, applied to security profiles. An empty list returns
     * true.
     */
    public boolean canWithSecurityProfiles(Rights require, List<Integer> securityProfileIDs)
    {
        for (Integer securityProfileID : securityProfileIDs)
        {
            if (!Security.canWithSecurityProfile(context, require, securityProfileID))
            {
                return false;
            }
        }

        return true;
    }

    public boolean canWithSecurityProfile(Rights require, Integer securityProfileID)
    {
        return Security.canWithSecurityProfile(context, require, securityProfileID);
    }

    public boolean isAllHosts()
    {
        return Security.isAllHosts(context);
    }

    public boolean isAllSecurityProfiles()
    {
        return Security.isAllSecurityProfiles(context);
    }

    public boolean isDelegate()
    {
        return Security.isDelegate(context);
    }

    /**
     * Unlike the other checks, this overload asks Security with only the session and ignores the
     * bean's user context.
     */
    public boolean canViewHostGroup(Integer hostGroupID, TNSession con)
    {
        return Security.canViewHostGroup(hostGroupID, con);
    }
   /*
    Use to check the hostid reference from url and user's ability.
    */
    public void checkUserCanViewHost(Integer hostID) throws AuthenticationException
    {
        // A null id skips the check, so a page reached without a host id passes. Otherwise the
        // access denial includes the context's user info in its message.
        if (hostID != null && !canViewHost(hostID))
        {
            throw new AuthenticationException("Invalid access, this user(" + context.getUserInfo() + ") is not allowed to the page");
        }
    }

   /*
    Use to check the hostgroupid reference from url and user's ability.
    */
    public void checkUserCanViewHostGroup(Integer hostGroupID) throws ModelException, AuthenticationException
    {
        // Starts as null so that the finally block can close it even when beginConnection itself
        // throws.
        TNConnection connection = null;
        try
        {
            connection = context.beginConnection();
            // Delegates to the connection overload. That overload hands the connection to
            // canViewHostGroup, which takes a TNSession.
            checkUserCanViewHostGroup(hostGroupID, connection);
        }
        catch (AuthenticationException e)
        {
            // Rethrown unchanged so the caller sees an access denial rather than a generic
            // ModelException. This catch must stay ahead of the Exception catch.
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure, including failure to open the connection, becomes a
            // ModelException.
            throw new ModelException("Error loading data",e);
        }
        finally
        {
            // Runs on every path. If beginConnection failed, close is handed a null connection.
            context.close(connection);
        }
    }

   /*
    Use to check the hostgroupid reference from url and user's ability.
    The assumption is that the connection has already been made.
    */
    public void checkUserCanViewHostGroup(Integer hostGroupID, TNConnection connection) throws AuthenticationException
    {
        // A null host group id skips the check, as in checkUserCanViewHost. The caller keeps
        // ownership of the connection and must close it.
        if (null != hostGroupID && !canViewHostGroup(hostGroupID, connection))
        {
            throw new AuthenticationException("Invalid access, this user(" + context.getUserInfo() + ") is not allowed to the page");
        }
    }

    public boolean canViewHost(Integer hostID)
    {
        return Security.canViewHost(context, hostID);
    }

    public boolean canViewHostGroup(Integer hostGroupID) throws ModelException
    {
        // Only returned when the lookup succeeds. Every exception is wrapped and thrown, so false
        // never stands in for an error.
        boolean canViewHostGroup = false;

        TNConnection connection = null;
        try
        {
            connection = context.beginConnection();
            // Unlike the check methods, a null id is passed straight to Security here.
            canViewHostGroup = Security.canViewHostGroup(hostGroupID, connection);
        }
        catch (Exception e)
        {
            throw new ModelException("Error loading data",e);
        }
        finally
        {
            // The connection is closed whether the lookup succeeds or throws.
            context.close(connection);
        }

        return canViewHostGroup;
    }

    public boolean canViewNonHost()
    {
        return Security.canViewNonHost(context);
    }

    /**
     * Returns false on the first profile the context cannot view. An empty list returns true.
     */
    public boolean canViewSecurityProfiles(List<Integer> securityProfileIDs)
    {
        for (Integer securityProfileID : securityProfileIDs)
        {
            if (!Security.canViewSecurityProfile(context, securityProfileID))
            {
                return false;
            }
        }

        return true;
    }

    public boolean canViewSecurityProfile(Integer securityProfileID)
    {
        return Security.canViewSecurityProfile(context, securityProfileID);
    }

    public boolean showAllHosts()
    {
        // Both show flags derive from one integer from Security. A value of 0 gives all hosts
        // only, 1 gives my hosts only, and any other value makes both methods return true.
        return Security.hostViewAllowed(context) != 1;
    }

    public boolean showMyHosts()
    {
        return Security.hostViewAllowed(context) != 0;
    }

    public boolean can(Rights rights)
    {
        return Security.can(context, rights);
    }

    public boolean isFullAdminRights()
    {
        return Security.isFullAdminRights(context);
    }

    public String getAdministratorSettingAsString(AdminSettingKey uniqueKey)
    {
        // A missing setting reads as the empty string. The int and long getters default to 0 and
        // the boolean getter to false.
        return getAdministratorSettingAsString(uniqueKey, "");
    }

    public String getAdministratorSettingAsString(AdminSettingKey uniqueKey, String defaultValue)
    {
        return administratorSettingManager.getAsString(context, uniqueKey, defaultValue);
    }

    public void setAdministratorSettingAsString(AdminSettingKey uniqueKey, String value)
    {
        // The setters pass the context along with the value, so the manager receives the same user
        // context as the getters.
        administratorSettingManager.setValue(context, uniqueKey, value);
    }

    public int getAdministratorSettingAsInt(AdminSettingKey uniqueKey)
    {
        return getAdministratorSettingAsInt(uniqueKey, 0);
    }

    public int getAdministratorSettingAsInt(AdminSettingKey uniqueKey, int defaultValue)
    {
        return administratorSettingManager.getAsInt(context, uniqueKey, defaultValue);
    }

    public void setAdministratorSettingAsInt(AdminSettingKey uniqueKey, int value)
    {
        administratorSettingManager.setValue(context, uniqueKey, value);
    }

    public long getAdministratorSettingAsLong(AdminSettingKey uniqueKey)
    {
        return getAdministratorSettingAsLong(uniqueKey, 0l);
    }

    public long getAdministratorSettingAsLong(AdminSettingKey uniqueKey, long defaultValue)
    {
        return administratorSettingManager.getAsLong(context, uniqueKey, defaultValue);
    }

    public void setAdministratorSettingAsLong(AdminSettingKey uniqueKey, long value)
    {
        administratorSettingManager.setValue(context, uniqueKey, value);
    }

    public boolean getAdministratorSettingAsBoolean(AdminSettingKey uniqueKey)
    {
        return getAdministratorSettingAsBoolean(uniqueKey, false);
    }

    public boolean getAdministratorSettingAsBoolean(AdminSettingKey uniqueKey, boolean defaultValue)
    {
        return administratorSettingManager.getAsBoolean(context, uniqueKey, defaultValue);
    }

    public void setAdministratorSettingAsBoolean(AdminSettingKey uniqueKey, boolean value)
    {
        administratorSettingManager.setValue(context, uniqueKey, value);
    }

    public boolean getAdminBoolean(String key)
    {
        // Shorthand for a boolean setting under this bean's namespace with a false default.
        // getAdminString likewise defaults to an empty string.
        return getAdministratorSettingAsBoolean(getAdminSettingKey(key));
    }

    public String getAdminString(String key)
    {
        return getAdministratorSettingAsString(getAdminSettingKey(key));
    }

    public boolean isDeveloperMode()
    {
        // The mode flags come from the global Globals instance, not from the user context or the
        // namespace.
        return Globals.get().isDeveloperMode();
    }

    public boolean isEditorMode()
    {
        return Globals.get().isEditorMode();
    }

    public boolean isTesterMode()
    {
        return Globals.get().isTesterMode();
    }

    public boolean isHiddenSettingMode()
    {
        return Globals.get().isHiddenSettingMode();
    }

    public boolean enabled(String feature)
    {
        // Feature toggles are global via ManagerGlobals. disabled simply negates the same call.
        return ManagerGlobals.featureEnabled(feature);
    }

    public boolean disabled(String feature)
    {
        return !ManagerGlobals.featureEnabled(feature);
    }

    public int getRCPTerminalMin()
    {
        // A fixed value that no setting or locale affects.
        return 100;
    }

    public boolean isUserChooseToHideUnlicensedModules()
    {
        // Reads a platform-wide key from PlatformSettingsKeys rather than one built from this
        // bean's namespace.
        return getAdministratorSettingAsBoolean(PlatformSettingsKeys.HIDE_UNLICENSED_MODULES);
    }

    /**
     * These constants are the only non-fallback values getUserBrowser and getUserOS return.
     */
    private final static String IE = new String("ie");
    private final static String CHROME = new String("chrome");
    private final static String SAFARI = new String("safari");
    private final static String OPERA = new String("opera");
    private final static String NETSCAPE = new String("netscape");
    private final static String FIREFOX = new String("firefox");

    private final static String WINDOWS = new String("windows");
    private final static String MAC = new String("mac");
    private final static String UNIX = new String("unix");
    private final static String ANDROID = new String("android");
    private final static String IPHONE = new String("iphone");

    public String getUserBrowser()
    {
        // Lower-cased once, so every contains test below matches regardless of case.
        String userAgent = request.getUserAgent().toLowerCase();
        // Returned as is when no test below matches.
        String browser = "unkown";

        // The first match wins, so order matters. "trident" also catches IE versions whose agent
        // omits "msie". Chrome agents also contain "safari", so chrome must be tested before
        // safari.
        if ((userAgent.contains("msie")) || (userAgent.contains("trident")) )
        {
            browser = IE;
        }
        else if (userAgent.contains("chrome"))
        {
            browser = CHROME;
        }
        else if (userAgent.contains("safari"))
        {
            browser = SAFARI;
        }
        else if (userAgent.contains("opr") || (userAgent.contains("opera")))
        {
            browser = OPERA;
        }
        else if (userAgent.contains("netscape"))
        {
            browser = NETSCAPE;
        }
        else if (userAgent.contains("firefox"))
        {
            browser = FIREFOX;
        }

        return browser;
    }

    public String getUserOS()
    {
        // Lower-cased here as well as in each test below. The first matching token decides, and
        // the "unkown" fallback is returned when none matches.
        String userAgent = request.getUserAgent().toLowerCase();
        String system="unkown";

        if (userAgent.toLowerCase().indexOf("windows") >= 0)
        {
            system= WINDOWS;
        }
        else if(userAgent.toLowerCase().indexOf("mac") >= 0)
        {
            system = MAC;
        }
        else if(userAgent.toLowerCase().indexOf("x11") >= 0)
        {
            // An "x11" token is reported as unix.
            system = UNIX;
        }
        else if(userAgent.toLowerCase().indexOf("android") >= 0)
        {
            system = ANDROID;
        }
        else if(userAgent.toLowerCase().indexOf("iphone") >= 0)
        {
            system = IPHONE;
        }

        return system;
    }

    public void disableOrHideComponentUpdateItems(List<ComponentSelector> componentSelectorList)
    {
        // Read once before the loop rather than per component.
        boolean hideUnlicensedModules = isUserChooseToHideUnlicensedModules();
        //please put the components which no need control in the following checking.
        for (Iterator<ComponentSelector> it = componentSelectorList.iterator(); it.hasNext();)
        {
            ComponentSelector comp = it.next();

            // DsruPtn is governed only by canUpdateDsruFeature. Every other component is governed
            // only by componentUpdateCanUpdate. A component is blocked when its own permission
            // check fails.
            if ((!comp.equals(ComponentSignature.AuComponent.DsruPtn) && !FeatureGlobals.componentUpdateCanUpdate(context))
                    || (comp.equals(ComponentSignature.AuComponent.DsruPtn) && !ManagerGlobals.canUpdateDsruFeature(context)))
            {
                // A blocked component is removed if the user's setting or the global always-hide
                // flag asks for it. The passed list is changed in place and must support removal.
                if (hideUnlicensedModules || ManagerGlobals.isAlwaysHideUnlicensedModules())
                {
                    it.remove();
                }
                else //disable modules
                {
                    // Otherwise the blocked component stays listed but cannot be chosen and is not
                    // marked for update.
                    comp.setDisabled(true);
                    comp.setSelected(false);
                    comp.setNeedUpdate(false);
                }
            }
        }
    }

    private static final Resource RESOURCE_DIMENSIONS = new Resource(CoreNamespace.CNS, "dimensions.");

    public static final Log log = LogFactory.getLog(CommonBean.class);

    /**
     * Each accessor resolves a WidthKey for the stored locale. The number in each key constructor
     * is the default passed with that key.
     */
    public final static class Width implements IWidth
    {
         private Locale locale;
         public Width(Locale locale)
         {
             this.locale = locale;
         }

        private static final WidthKey BUTTON_SMALL_DEFAULT = new WidthKey(CoreNamespace.CNS, "dimensions.buttonSmall.width", 40);
        private static final WidthKey BUTTON_DEFAULT = new WidthKey(CoreNamespace.CNS, "dimensions.button.width", 80);
        private static final WidthKey BUTTON_LARGE_DEFAULT = new WidthKey(CoreNamespace.CNS, "dimensions.buttonLarge.width", 170);
        private static final WidthKey BUTTON_EXTRA_LARGE_DEFAULT = new WidthKey(CoreNamespace.CNS, "dimensions.buttonExtraLarge.width", 220);
        private static final WidthKey BUTTON_EXTRA_EXTRA_LARGE_DEFAULT = new WidthKey(CoreNamespace.CNS, "dimensions.buttonExtraExtraLarge.width", 260);
        private static final WidthKey CONTEXT_MENU_DEFAULT = new WidthKey(CoreNamespace.CNS, "dimensions.contextMenu.width", 240);
        private static final WidthKey CONTEXT_MENU_LARGE_DEFAULT = new WidthKey(CoreNamespace.CNS, "dimensions.contextMenuLarge.width", 270);
        private static final WidthKey MENU_DEFAULT = new WidthKey(CoreNamespace.CNS, "dimensions.menu.width", 180);
        private static final WidthKey TOOLBAR_DROP_MENU = new WidthKey(CoreNamespace.CNS, "dimensions.toolbarDropMenu.width", 180);
        private static final WidthKey TOOLBAR_DROP_MENU_LARGE = new WidthKey(CoreNamespace.CNS, "dimensions.toolbarDropMenuLarge.width", 240);
        private static final WidthKey TOOLBAR_DROP_MENU_EXTRA_LARGE = new WidthKey(CoreNamespace.CNS, "dimensions.toolbarDropMenuExtraLarge.width", 320);
        private static final WidthKey VIEW_MENU = new WidthKey(CoreNamespace.CNS, "dimensions.viewMenu.width", 230);
        private static final WidthKey VIEW_MENU_LARGE = new WidthKey(CoreNamespace.CNS, "dimensions.viewMenuLarge.width", 265);
        private static final WidthKey TOOLBAR_LABEL = new WidthKey(CoreNamespace.CNS, "dimensions.toolbarLabel.width", 55);
        private static final WidthKey FILTERBAR_FIRST_SELECT = new WidthKey(CoreNamespace.CNS, "dimensions.filterBarFirstSelect.width", 250);
        private static final WidthKey FILTERBAR_SECOND_SELECT = new WidthKey(CoreNamespace.CNS, "dimensions.filterBarSecondSelect.width", 150);
        private static final WidthKey SETTINGS_SELECT = new WidthKey(CoreNamespace.CNS, "dimensions.settingsSelect.width", 330);
        private static final WidthKey TASKS_SELECT = new WidthKey(CoreNamespace.CNS, "dimensions.taskSelect.width", 350);
        private static final WidthKey TIMEOUT_SELECT = new WidthKey(CoreNamespace.CNS, "dimensions.timeoutSelect.width", 100);
        private static final WidthKey WIZARD_WIDTH = new WidthKey(CoreNamespace.CNS, "dimensions.wizard.width", 750);
        private static final WidthKey WIZARD_WIDTH_WIDE = new WidthKey(CoreNamespace.CNS, "dimensions.wizard.width.wide", 900);
        private static final WidthKey ADD_REMOVE_BUTTON_WIDTH = new WidthKey(CoreNamespace.CNS, "dimensions.addRemoveButton.width", 50);
        private static final WidthKey SCREEN_WIDTH = new WidthKey(CoreNamespace.CNS, "dimensions.screen.width", 404);
        private static final WidthKey SCREEN_WIDTH_WIDE = new WidthKey(CoreNamespace.CNS, "dimensions.screen.wide.width", 620);
        private static final WidthKey CONTEXT_COMPUTERTREEMENU_DEFAULT = new WidthKey(CoreNamespace.CNS, "dimensions.contextComputerTreeMenu.width", 180);

        /**
         * A key with a default of 40 under the CNS namespace.
         */
        public int buttonSmall()
        {
            return BUTTON_SMALL_DEFAULT.getWidth(locale);
        }

        public int buttonSmallDiff()
        {
            // Subtracts the same lookup that buttonSmall returns.
            return buttonSmall() - BUTTON_SMALL_DEFAULT.getWidth(locale);
        }

        public int button()
        {
            return BUTTON_DEFAULT.getWidth(locale);
        }

        public int buttonDiff()
        {
            // Subtracts the same lookup that button returns.
            return button() - BUTTON_DEFAULT.getWidth(locale);
        }

        // Returns width excluding border
        public int buttonLarge()
        {
            return BUTTON_LARGE_DEFAULT.getWidth(locale);
        }

        // Returns width excluding border
        public int buttonExtraLarge()
        {
            return BUTTON_EXTRA_LARGE_DEFAULT.getWidth(locale);
        }

        // Returns width excluding border
        public int buttonExtraExtraLarge()
        {
            return BUTTON_EXTRA_EXTRA_LARGE_DEFAULT.getWidth(locale);
        }

        public int contextMenu()
        {
            return CONTEXT_MENU_DEFAULT.getWidth(locale);
        }

        public int contextMenuLarge()
        {
            return CONTEXT_MENU_LARGE_DEFAULT.getWidth(locale);
        }

        // Returns width excluding border
        public int contextMenuLarge(Namespace namespace, String menuName, int defaultWidth)
        {
            // A default of zero or less falls back to the general contextMenuLarge width. A menu
            // named "tasks" is looked up under "dimensions.contextMenuLarge.tasks.width" in the
            // given namespace.
            if (defaultWidth <= 0) {
                defaultWidth = contextMenuLarge();
            }
            return new WidthKey(namespace, "dimensions.contextMenuLarge." + menuName + ".width", defaultWidth).getWidth(locale);
        }

        public int menu()
        {
            return MENU_DEFAULT.getWidth(locale);
        }

        public int toolbarDropMenu()
        {
            return TOOLBAR_DROP_MENU.getWidth(locale);
        }

        public int toolbarDropMenuLarge()
        {
            return TOOLBAR_DROP_MENU_LARGE.getWidth(locale);
        }

        public int toolbarDropMenuExtraLarge()
        {
            return TOOLBAR_DROP_MENU_EXTRA_LARGE.getWidth(locale);
        }

        // Returns width excluding border
        public int viewMenu()
        {
            return VIEW_MENU.getWidth(locale);
        }

        // Menu width plus fixed padding and border
        public int viewMenuOuterWidth()
        {
            // When the lookup yields the 230 default, this returns 242.
            return (VIEW_MENU.getWidth(locale) + 10 + 2);
        }

        // Returns width excluding border
        public int viewMenuLarge()
        {
            return VIEW_MENU_LARGE.getWidth(locale);
        }

        // Returns width excluding border
        public int toolbarLabel()
        {
            // Adds a fixed 27 to the looked-up label width. A lookup of 55 gives 82.
            return TOOLBAR_LABEL.getWidth(locale) + 27;
        }

        public int toolbarLabelDiff()
        {
            // With a lookup of 55, toolbarLabel gives 82 and this returns 27.
            return toolbarLabel() - TOOLBAR_LABEL.getWidth(locale);
        }

        // Returns width excluding border
        public int filterBarFirstSelect()
        {
            return FILTERBAR_FIRST_SELECT.getWidth(locale);
        }

        // Returns width excluding border
        public int filterBarSecondSelect()
        {
            return FILTERBAR_SECOND_SELECT.getWidth(locale);
        }

        // Returns width excluding border
        public int settingsSelect()
        {
            return SETTINGS_SELECT.getWidth(locale);
        }

        // Returns width excluding border
        public int tasksSelect()
        {
            return TASKS_SELECT.getWidth(locale);
        }

        // Return timeout select width excluding border
        public int timeoutSelect()
        {
            return TIMEOUT_SELECT.getWidth(locale);
        }

        //returns wizard width for specific wizard
        public int wizardWidth(Namespace namespace, String wizardName, int defaultWidth)
        {
            // The two-argument overload passes 0, which selects the general wizard width (default
            // 750) as the fallback.
            if (defaultWidth <= 0) {
                defaultWidth = WIZARD_WIDTH.getWidth(locale);
            }

            // A wizard named "setup" is looked up under "dimensions.wizard.setup.width" in the
            // given namespace.
            return new WidthKey(namespace, "dimensions.wizard." + wizardName + ".width", defaultWidth).getWidth(locale);
        }

        public int wizardWidth(Namespace namespace, String wizardName)
        {
            return wizardWidth(namespace, wizardName, 0);
        }

        // Returns wizard wide width for specific wizard
        public int wizardWidthWide(Namespace namespace, String wizardName, int defaultWidth)
        {
            // Builds the same per-wizard key as wizardWidth, so one override applies to both. Only
            // the fallback differs: the wide wizard width, default 900.
            if (defaultWidth <= 0)
            {
                defaultWidth = WIZARD_WIDTH_WIDE.getWidth(locale);
            }
            return new WidthKey(namespace, "dimensions.wizard." + wizardName + ".width", defaultWidth).getWidth(locale);
        }

        public int wizardWidthWide(Namespace namespace, String wizardName)
        {
            return wizardWidthWide(namespace, wizardName, 0);
        }

        public int addRemoveButtonWidth()
        {
            return ADD_REMOVE_BUTTON_WIDTH.getWidth(locale);
        }

         /**
          * General screen width with a default of 404. The per-screen overloads fall back to it.
          */
         public int screenWidth()
        {
            return SCREEN_WIDTH.getWidth(locale);
        }

        public int screenWidth(Namespace namespace, String screenName, int defaultWidth)
        {
            // Zero, as passed by the two-argument overload, or a negative value selects
            // screenWidth as the default.
            if (defaultWidth <= 0)
            {
                defaultWidth = screenWidth();
            }
            return new WidthKey(namespace, "dimensions.screen." + screenName + ".width", defaultWidth).getWidth(locale);
        }

        public int screenWidth(Namespace namespace, String screenName)
        {
           return screenWidth(namespace, screenName, 0);
        }

        //returns wide screen width
        public int screenWidthWide()
        {
            return SCREEN_WIDTH_WIDE.getWidth(locale);
        }

        //returns wide screen width for specific screen
        public int screenWidthWide(String screenName)
        {
             // Uses the same "dimensions.screen.<name>.width" key as screenWidth, but in the CNS
             // namespace and with the wide width (default 620) as fallback. A positive-or-not
             // default check is not needed because the fallback is fixed.
             return new WidthKey(CoreNamespace.CNS, "dimensions.screen." + screenName + ".width", screenWidthWide()).getWidth(locale);
        }

        //returns wide screen width for specific screen by module if the module need
        public int screenWidthWide(Namespace namespace,String screenName)
        {
             // Same key form and wide fallback as the one-argument version, but the override is
             // looked up in the given namespace.
             return new WidthKey(namespace, "dimensions.screen." + screenName + ".width", screenWidthWide()).getWidth(locale);
        }

        public int computersTreeContextMenuWidth()
        {
            return CONTEXT_COMPUTERTREEMENU_DEFAULT.getWidth(locale);
        }
    }

    /**
     * Mirrors Width for heights: per-wizard and per-screen keys fall back to the general wizard
     * (485) or screen (540) height.
     */
    public final static class Height implements IHeight
    {
        private Locale locale;
        public Height(Locale locale)
        {
            this.locale = locale;
        }

        private static final HeightKey WIZARD_HEIGHT = new HeightKey(CoreNamespace.CNS, "dimensions.wizard.height", 485);
        private static final HeightKey SCREEN_HEIGHT = new HeightKey(CoreNamespace.CNS, "dimensions.screen.height", 540);

        public int wizardHeight()
        {
            return WIZARD_HEIGHT.getHeight(locale);
        }

        public int wizardHeight(Namespace namespace, String wizardName, int defaultHeight)
        {
            // A default of zero or less, as passed by the two-argument overload, selects the
            // general wizard height.
            if (defaultHeight <= 0) {
                defaultHeight = wizardHeight();
            }

            // A wizard named "setup" is looked up under "dimensions.wizard.setup.height" in the
            // given namespace.
            return new HeightKey(namespace, "dimensions.wizard." + wizardName + ".height", defaultHeight).getHeight(locale);
        }

        public int wizardHeight(Namespace namespace, String wizardName)
        {
            return wizardHeight(namespace, wizardName, 0);
        }

        public int screenHeight()
        {
            return SCREEN_HEIGHT.getHeight(locale);
        }

        public int screenHeight(Namespace namespace, String screenName, int defaultHeight)
        {
            // Same fallback rule for screens: zero or less selects screenHeight, whose key default
            // is 540.
            if (defaultHeight <= 0)
            {
                defaultHeight = screenHeight();
            }
            return new HeightKey(namespace, "dimensions.screen." + screenName + ".height", defaultHeight).getHeight(locale);
        }

        public int screenHeight(Namespace namespace, String screenName)
        {
            return screenHeight(namespace, screenName, 0);
        }
    }
}
