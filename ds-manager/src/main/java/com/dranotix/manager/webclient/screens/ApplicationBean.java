/*
 * Backs the main application screen by loading per-request state and answering page queries about
 * it. processRequest opens a tenant connection to learn whether the administration menu has any
 * entries and to load the logged-in administrator, then builds one login modal provider per
 * registered factory. The other getters read that state, request parameters, cached session
 * values, settings and connection-backed checks. Static registries of area sections, alert bar
 * providers and login modal factories are shared by every instance, so anything registered before
 * processRequest runs is picked up by that request.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.DatabaseServerType;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.upgrade.UpgradeUtilities;
import com.dranotix.manager.core.util.LogoUtilities;
import com.dranotix.manager.core.util.MenuFactory;
import com.dranotix.manager.core.webservice.util.DSRVersionCheckBanner;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.DatabaseUtilities;
import com.dranotix.persistence1.Persistence1Interface;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.ui.AbstractAlertBarProvider;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.PageContext;

import org.apache.commons.lang3.StringUtils;

public class ApplicationBean extends ScreenBean
{
    /**
     * Starts true and stays true if the menu lookup in processRequest throws.
     */
    private boolean showAdministration = true;
    /**
     * Stays null until processRequest loads it, or if that lookup fails; isTemporary and
     * isExternal then return false.
     */
    private Administrator administrator = null;

    public static AdminSettingKey ADMIN_SETTING_SHOW_WHATS_NEW_ICON;

    /**
     * Query prefix for the alerts list filtered on severity; getAlertListLinkType appends the
     * severity value.
     */
    static final String baseLinkString = "searchOpen=true&searchActive_0=true&searchColumn_0=alertSeverity&searchType_0=EQUAL&searchQuery_0=";

    @Override
    public boolean processRequest() throws ModelException
    {
        // The connection is closed when this block ends, before the modal providers are built.
        try (TNConnection connection = context.beginConnection()) {
            MenuFactory mf = new MenuFactory(MenuLevel.ADMINISTRATION_INDEX, null, null, connection);
            showAdministration = mf.getMenu().hasChildren();

            // Looks up the administrator row whose key is the current user's ID.
            administrator = AdministratorPeer.retrieveByPK(context.getUserInfo().getID(), connection);
        } catch (SQLException ex) {
            // On failure showAdministration keeps its default of true, and the provider loop below
            // still runs.
            log.error("Unable to check if the admin menu should be displayed. Returning the default", ex);
        }

        // Each call appends to the instance list, so running processRequest twice on one bean
        // would add each provider twice.
        for (LoginModalProviderFactory lmpf : loginModalProviderFactories) {
            loginModalProviders.add(lmpf.getInstance(context));
        }
        return true;
    }

    @Override
    public String getTitle()
    {
        return getApplicationTitle();
    }

    public boolean showAdministration()
    {
        return showAdministration;
    }

    public String getSupportURL()
    {
        // A non-empty support URL setting overrides the one in the resource bundle.
        if (StringUtils.isNotEmpty(Settings.loadT0SystemSettingFromT0AsString(SystemSettingHidden.supportURL))) {
            return Settings.loadT0SystemSettingFromT0AsString(SystemSettingHidden.supportURL);
        }
        return rm.getString("application.support.URL");
    }

    public boolean showVersion()
    {
        return true;
    }

    public String getAlertListLinkType(String type)
    {
        try {
            // The label for key "all.alerts." + type is URL-encoded and becomes the search query,
            // so a label "Very High" would add "searchQuery_0=Very+High" to baseLinkString.
            return MenuFactory.getNavigateTo(new ScreenPath(CoreNamespace.CNS, "AlertsList",
                    baseLinkString + URLEncoder.encode(
                            ManagerGlobals.getCoreRM(context).getString("all.alerts." + type), "UTF-8")),
                    context);
        } catch (UnsupportedEncodingException e) {
            log.debug("Not supported encoding: UTF-8", e);
            // Falls back to appending the label without encoding.
            return MenuFactory.getNavigateTo(new ScreenPath(CoreNamespace.CNS, "AlertsList",
                            baseLinkString + ManagerGlobals.getCoreRM(context).getString("all.alerts." + type)),
                    context);
        }
    }

    // Returns the cached go-to hash and clears it from the cache
    public String getGoToHash()
    {
        // Read and clear act as a one-shot: after the first call the cache holds "", so a later
        // call returns "" rather than null.
        Object goToHash = Security.getCachedObject(context, "goToHash");
        Security.setCachedObject(context, "goToHash", "");
        if (goToHash != null) {
            return (String) goToHash;
        }
        return null;
    }

    public String getLogoPath()
    {
        return LogoUtilities.getPath(context);
    }

    public boolean isTemporary()
    {
        return administrator != null && administrator.isTemporary();
    }

    public boolean isExternal()
    {
        return administrator != null && administrator.isExternal();
    }

    public boolean showPasswordExpiryReminder()
    {
        // Opens a fresh connection on each call, and any exception makes the reminder hidden.
        try (TNConnection c = context.beginConnection()) {
            return Security.shouldShowPasswordExpiryAlert(administrator, c);
        } catch( Exception e ) {
            log.error("Unable to get show password expiry reminder ", e);
            return false;
        }
    }

    /**
     * Static, so every registered factory is used by all beans until
     * deregisterLoginModalProviderFactories clears the whole list.
     */
    private static List<LoginModalProviderFactory> loginModalProviderFactories = new ArrayList<>();
    /**
     * Filled per instance by processRequest, with one entry per factory.
     */
    private List<LoginModalProvider> loginModalProviders = new ArrayList<>();

    public static void registerLoginModalProviderFactory(LoginModalProviderFactory factory) {
        loginModalProviderFactories.add(factory);
    }

    public static void deregisterLoginModalProviderFactories() {
        loginModalProviderFactories.clear();
    }

    public List<LoginModalProvider> getLoginModalProviders() {
        return loginModalProviders;
    }

    public String getRedirectArea() {
        return request.getParameterAsString("area");
    }

    public String getRedirectFilters() {
        return request.getParameterAsString("filters");
    }

    public boolean isRedirect() {
        // True only when both the area and the filters parameters are non-empty.
        return !request.getParameterAsString("area").isEmpty() &&
                !request.getParameterAsString("filters").isEmpty();
    }

    /**
     * Sections are grouped by namespace here, and getSectionList returns them all as one list.
     */
    private static ThingsByNamespace<AbstractAreaSection> sectionFactoryList = new ThingsByNamespace<>();

    public static void registerAreaSection(Namespace namespace, AbstractAreaSection factory) {
        sectionFactoryList.addTo(namespace, factory);
    }

    @SuppressWarnings("unchecked")
    public List<AbstractAreaSection> getSectionList(){
        // Unchecked cast of the combined contents to the section type.
        List<AbstractAreaSection> combinedList = (List) sectionFactoryList.getAll();
        return combinedList;
    }

    public static abstract class AbstractAreaSection {
        /**
         * Subclasses set the JSP to include, and it defaults to an empty path.
         */
        protected String jspPath ="";

        public String getJspPath() {
            return jspPath;
        }
    }

    /**
     * getInstance is called once per factory each time processRequest runs, with the request's
     * user context.
     */
    public interface LoginModalProviderFactory {
        LoginModalProvider getInstance(UserContext context);
    }

    public interface LoginModalProvider {
        String getUrl();
        boolean getResizable();
        int getWidth();
        int getHeight();
        boolean isVisible();
    }

    private static final ThingsByNamespace<AbstractAlertBarProvider> registeredAlertBarProviders = new ThingsByNamespace<>();

    public static void registerAlertBarProvider(Namespace namespace, AbstractAlertBarProvider alertBarProvider) {
        registeredAlertBarProviders.addTo(namespace, alertBarProvider);
    }

    /**
     * Removes only the providers registered under the given namespace.
     */
    public static void deregisterAllAlertBarProviders(Namespace namespace) {
        registeredAlertBarProviders.removeAllFrom(namespace);
    }

    @SuppressWarnings("unchecked")
    public List<AbstractAlertBarProvider> getAlertBarList() {
        List<AbstractAlertBarProvider> combinedList = (List) registeredAlertBarProviders.getAll();
        return combinedList;
    }

    public void addAlertBar(final PageContext pageContext)
    {
        try {
            // An exception from any provider is logged as a warning and skips the providers after
            // it.
            for (AbstractAlertBarProvider alertBarProvider : registeredAlertBarProviders
                .getAll()) {
                alertBarProvider.writeAlertBar(pageContext);
            }
        } catch (Exception e) {
            log.warn("Exception looking for active alert bars", e);
        }
    }

    public boolean isSQLExpress() {
        return DatabaseUtilities.isSQLExpress(context);
    }

    public boolean isMigrationJobOngoingForMonitor() {
        // Only SQL Server tenants can report a migration in progress.
        if (!context.getTenantInfo().getDatabaseType()
            .equals(Persistence1Interface.DatabaseType.SqlServer)) {
            return false;
        }
        // In the T0 context, an overall status of 4 is enough; otherwise the tenant's own status
        // decides.
        if (context.isT0()) {
            int overallMigrationStatus = Settings.loadSystemSettingAsInt(
                SystemSettingHidden.overallBigIntDataMigrationStatus,
                context);
            if (overallMigrationStatus == 4) {
                return true;
            }
        }
        int tenantMigrationStatus = Settings.loadSystemSettingAsInt(
            SystemSettingHidden.tenantBigIntDataMigrationStatus, context);
        // Tenant status 1 or 4 counts as ongoing, and any other value as not ongoing.
        if (tenantMigrationStatus == 1
            || tenantMigrationStatus == 4) {
            return true;
        }
        return false;
    }

    public boolean isOneClickUpgradeHappening() {
        // A failure to open the T0 connection or to run the check is logged and reported as no
        // upgrade running.
        try (T0Connection t0Conn = context.beginT0Connection()) {
            return UpgradeUtilities.isUpgradeRunning(t0Conn);
        }
        catch (SQLException ex) {
            log.error("Error checking if upgrade is currently running", ex);
        }
        return false;
    }

    public boolean isDatabaseApplianceContainer() {
        // Both conditions must hold: a PostgreSQL database type and a database name of
        // "dsm-appliance-demo".
        if (DatabaseServerType.fromString(ManagerGlobals.getProperty("database.type")) == DatabaseServerType.POSTGRESQL && ManagerGlobals.getProperty("database.name")
            .equals("dsm-appliance-demo")) {
            return true;
        }
        return false;
    }

    public static boolean isShowDSRUpgradeRequiredBanner(UserContext context) {
        boolean showBanner = false;
        if (DSRVersionCheckBanner.isEnableDSRVersionCheckBanner()) {
            // The relay upgrade check runs before the banner option is read.
            DSRVersionCheckBanner.checkIfRelaysUpgradeRequired(context);
            int showDSRVersionCheckBannerOption = DSRVersionCheckBanner.getShowDSRVersionCheckBannerOption(context);
            // Any positive option shows the banner, for example 1 or 2, while 0 or below hides it.
            if (showDSRVersionCheckBannerOption > 0) {
                showBanner = true;
            }
        }
        return showBanner;
    }

    public static boolean isShowFullDSRUpgradeRequiredMessage(UserContext context) {
        boolean showFullMessage = false;
        if (DSRVersionCheckBanner.isEnableDSRVersionCheckBanner()) {
            int showDSRVersionCheckBannerOption = DSRVersionCheckBanner.getShowDSRVersionCheckBannerOption(context);
            // Only option 1 shows the full message, so option 2 gives the banner without it.
            if (showDSRVersionCheckBannerOption == 1) {
                showFullMessage = true;
            }
        }
        return showFullMessage;
    }

    public static String getRelayManagementURL(UserContext context) {
        // Points to the relay list screen with an empty parameter string.
        ScreenPath screenPath = new ScreenPath(CoreNamespace.CNS,
                "RelayLists", "");
        return MenuFactory.getNavigateTo(screenPath, context);
    }
}
