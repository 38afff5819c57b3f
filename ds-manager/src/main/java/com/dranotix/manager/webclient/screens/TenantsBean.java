/*
 * Builds the tenant list screen for the T0 context and handles its actions: deleting tenants,
 * signing in as a tenant, switching the statistics timescale, resending confirmation emails, and
 * exporting. processRequest first checks rights, then restores the sorting, grouping and
 * saved-search state from administrator settings. It then runs any posted command, loads the page
 * of tenants with their summary statistics, and writes a CSV when exporting. The getters and the
 * comma-separated ID lists read the `list` field that processRequest fills in, so the page must
 * call them after processRequest. canSignInAsTenant is static so it can be used both per row and
 * for the AUTHENTICATEAS command.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.command.Command;
import com.dranotix.manager.core.command.TenantDeleteCommand;
import com.dranotix.manager.core.command.TenantSaveCommand;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.security.AccessType;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.TenantState;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.utils.MultiTenantHelper;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TenantsBean extends ScreenBean implements IMultiColumnSearch {
    /**
     * Holds the tenants loaded by the last processRequest call; it is null until then, and export
     * with arguments replaces it with a filtered copy.
     */
    private List<Tenant> list = null;
    private AdvancedSearch2<Tenant> search = new AdvancedSearch2<Tenant>(this);
    private Sorting2<Tenant> sorting = new Sorting2<Tenant>();
    private Paging2 paging = new Paging2();
    private Grouping2 grouping = new Grouping2();
    /**
     * Chosen statistics window, either TIMESCALE_7DAY or TIMESCALE_24HOUR; processRequest reloads
     * it from the administrator setting on every request.
     */
    private int timescale = TIMESCALE_24HOUR; // default timescale
    public static final String SCREEN_SETTING_KEY = "tenants.";
    public static final int TIMESCALE_7DAY = 1;
    public static final int TIMESCALE_24HOUR = 2;

    /**
     * Per-administrator key under which the chosen timescale is persisted, built from the screen
     * prefix as "tenants.timescale".
     */
    static final AdminSettingKey ADMIN_SETTING_TIMESCALE = new AdminSettingKey(CoreNamespace.CNS, SCREEN_SETTING_KEY + "timescale");

    public TenantsBean() {
    }

    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {
        // Both checks are needed: the right alone is not enough, because this screen is only valid
        // from the T0 context.
        if (!can(Rights.Right.VIEW_TENANTS) || !this.context.isT0()) {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }

        // Maps the search field names used by the page to tenant columns or to the summary
        // properties filled in further down, so advanced search can filter on them.
        search.addSearchColumnMap("name", Tenant.NAME);
        search.addSearchColumnMap("description", "summaryDescription");
        search.addSearchColumnMap("state", "state");
        search.addSearchColumnMap("databasename", "databaseName");
        search.addSearchColumnMap("locale", "summaryLocale");
        search.addSearchColumnMap("licenseMode", "summaryLicenseMode");
        search.addSearchColumnMap("timeZoneID", "summaryTimeZone");
        search.addSearchColumnMap("databaseServer", "summaryDatabaseServer");
        search.addSearchColumnMap("managerNode", "summaryManagerNode");
        search.addSearchColumnMap("databaseInstanceType", "summaryDatabaseInstanceType");

        // advanced bars
        this.search.setNumberOfAdvancedSearchBars(Settings.loadSystemSettingAsInt(SystemSettingHidden.availableAdvancedSearchBars, this.context));

        // sorting
        SortingDefinitions.setSortingForTenants(this.sorting);
        this.grouping.setLocale(this.locale);

        // Stays empty unless search persistence is on, so Helpers2 then starts without a
        // previously saved search.
        String lastSearch = "";
        if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
            lastSearch = getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
        }
        // Applies request parameters over the stored defaults: sort by "name" ascending, the
        // administrator page size, no grouping, and the last search.
        Helpers2.processRequest(request, sorting, paging, search, grouping, "mainTable", getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), "name"), getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), true), getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE), getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), ""),
                                  lastSearch);
        // Persists sort and grouping only when the request changed them, so the next visit
        // restores the same view.
        if (sorting.isChanged()) {
            setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), sorting.getColumnName());
            setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());
        }
        if (grouping.isChanged()) {
            setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
        }

        if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
            saveSearch(this.search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
        }

        // PROCESS COMMANDS
        if (isPostback()) {

            if (isCommand("RESETPAGING")) {
                this.paging.resetFrom();
            } else if (isCommand("CHANGESEARCH")) {
                String name = getArgumentsAsString();
                this.applySearch(name, search, new AdminSettingKey(namespace, this.SCREEN_SETTING_KEY));
            } else if (isCommand("SAVESEARCHtenants.")) {
                String name = getArgumentsAsString();
                this.saveSearch(name, this.search, new AdminSettingKey(namespace, this.SCREEN_SETTING_KEY));
            } else if (isCommand("DELETESEARCH")) {
                String name = getArgumentsAsString();
                this.deleteSearch(name, new AdminSettingKey(namespace, this.SCREEN_SETTING_KEY));
            }
        }

        // change timescale
        timescale = getAdministratorSettingAsInt(ADMIN_SETTING_TIMESCALE, TIMESCALE_24HOUR);

        // Each ID is deleted independently. A failure is logged and shown as a message, and the
        // remaining IDs are still tried.
        if (isCommand("DELETE")) {
            if (!can(Rights.Right.DELETE_TENANTS))
                throw new ModelException("Invalid request to delete a tenant.");

            Integer[] tenantIds = getArgumentsAsIntegers();
            for (Integer tenantId : tenantIds) {
                try {
                    Command deleteCommand = new TenantDeleteCommand(tenantId, this.context);
                    deleteCommand.execute();
                } catch (Exception e) {
                    log.error("Error unable to delete: ", e);
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
                }
            }
        } else if (isCommand("AUTHENTICATEAS")) {
            Integer tenantID = getArgumentsAsInteger();
            // The same rule the page uses to show the option is checked again here, so a posted ID
            // cannot bypass it.
            if (!canSignInAsTenant(tenantID, this.context))
                throw new ModelException("Invalid request to authenticate as a tenant.");

            try {
                Security.authenticateAs(request, response, tenantID, AccessType.GUI, this.context);
                // redirect the top window to the application as the tenant
                Writer out = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
                out.write("<html>");
                out.write("<script type=\"text/javascript\">");
                out.write("try{window.top.window.top.location.href='./Application.screen?';}catch(e){dsmErrorLog(e);}");
                out.write("window.top.location.href='./Application.screen?';");
                out.write("</script>");
                out.write("</html>");
                out.flush();
                // Returns false, unlike the normal path's true, because the response has already
                // been written and the list must not be loaded.
                return false;
            } catch (Exception e) {
                log.error("Error unable to autheticate as: ", e);
                setMessage(Severity.ERROR, PlatformResources.ERROR_UNABLE_TO_AUTHENTICATE_AS.getString(locale));
            }
        } else if (isCommand("CHANGEFILTER")) {
            timescale = getArgumentsAsInt();
            // Any value other than the two known scales falls back to 24 hours; for example, an
            // argument of 5 becomes TIMESCALE_24HOUR before it is saved.
            if (timescale != TIMESCALE_24HOUR && timescale != TIMESCALE_7DAY)
                timescale = TIMESCALE_24HOUR;

            setAdministratorSettingAsInt(ADMIN_SETTING_TIMESCALE, timescale);
        } else if (isCommand("RESENDCONFIRMATION") && this.context.isT0() && can(Rights.Right.CREATE_TENANTS)) {
            Integer[] tenantIds = getArgumentsAsIntegers();
            TenantSaveCommand tenantCommand = new TenantSaveCommand(this.context).withTrialAccount(true);
            String smtpUrl = Settings.loadSystemSettingAsString(SystemSettingEditable.smtpUrl, this.context);
            String fromEmailAddress = Settings.loadSystemSettingAsString(SystemSettingEditable.smtpFromEmail, this.context);
            // Without both an SMTP URL and a sender address nothing is attempted and an error
            // message is shown.
            if (StringUtils.isBlank(smtpUrl) || StringUtils.isBlank(fromEmailAddress)) {
                setMessage(Severity.ERROR, PlatformResources.ERROR_NO_SMTP_CONNECT.getString(locale));
            } else {
                // Stays false unless at least one administrator across all selected tenants had a
                // non-blank email address.
                boolean emailSent = false;
                for (Integer tenantId : tenantIds) {
                    log.debug("Resend confirmation email to tenant ID " + tenantId);
                    Context tenantContext = null;
                    TNConnection tenantConnection = null;
                    try {
                        TenantInfo tenantInfo = Tenants.getTenantInfo(tenantId);
                        tenantContext = Tenants.getTenantSystemContext(tenantInfo);
                        tenantConnection = tenantContext.beginConnection();
                        // Every administrator of the tenant with a non-blank address receives the
                        // confirmation email, read through that tenant's own connection.
                        List<Administrator> admins = AdministratorPeer.doSelect(new Criteria(), tenantConnection);
                        for (Administrator admin : admins) {
                            if (StringUtils.isNotBlank(admin.getEmailAddress())) {
                                tenantCommand.sendConfirmationEmail(tenantInfo.getTenantName(), admin.getUsername(), admin.getEmailAddress(), fromEmailAddress, ManagerGlobals.getUrlPrefix(request), tenantInfo.getTenantGUID());
                                emailSent = true;
                            }
                        }
                    } catch (SQLException e) {
                        log.debug("Error resending confirmation email", e);
                    } finally {
                        // Each tenant's connection is closed before moving on, so only one tenant
                        // connection is open at a time.
                        if (tenantContext != null)
                            tenantContext.close(tenantConnection);
                        tenantConnection = null;
                        tenantContext = null;
                    }
                }
                if (emailSent) {
                    setMessage(Severity.INFO, getResource("tenants.resendSuccess").getString(locale));
                } else {
                    setMessage(Severity.WARNING, getResource("tenants.resendFailed").getString(locale));
                }
            }
        }

        T0Connection connection = null;
        TNConnection tNConnection = null;
        try {
            // Two connections: the T0 connection reads tenants and their summaries, and the tenant
            // connection records the export event.
            connection = this.context.beginT0Connection();
            tNConnection = this.context.beginConnection();
            boolean isExport = isCommand("EXPORT");
            Criteria crit = new Criteria();

            // Export passes no paging, so every matching tenant is loaded rather than only the
            // current page.
            Helpers2.preSelect(crit, this.sorting, isExport ? null : this.paging, this.search, this.grouping);

            this.list = TenantPeer.doSelect(crit, connection);

            // Starts at 12, so those bits are always requested. Each visible optional column below
            // ORs in its bit, so TenantPeer computes only what the page shows. For example, with
            // only the description and locale visible, the mask is 12 | 1 | 2 = 15.
            int summaryMask = 12;

            if (getAdminBoolean("tenants.description.visible"))
                summaryMask |= 1;

            if (getAdminBoolean("tenants.locale.visible"))
                summaryMask |= 2;

            if (getAdminBoolean("tenants.timezone.visible"))
                summaryMask |= 0x4000;

            if (getAdminBoolean("tenants.databaseinstancetype.visible"))
                summaryMask |= 0x400;

            if (getAdminBoolean("tenants.databaseServer.visible"))
                summaryMask |= 0x400;

            if (getAdminBoolean("tenants.databasename.visible"))
                summaryMask |= 0x400;

            if (getAdminBoolean("tenants.databasesize.visible"))
                summaryMask |= 0x200;

            if (getAdminBoolean("tenants.managerNode.visible"))
                summaryMask |= 0x2000;

            if (getAdminBoolean("tenants.createdTime.visible"))
                summaryMask |= 0x100;

            if (getAdminBoolean("tenants.demomode.visible"))
                summaryMask |= 0x1000;

            if (getAdminBoolean("tenants.licenseMode.visible"))
                summaryMask |= 0x8000;

            if (getAdminBoolean("tenants.modulesVisible.visible"))
                summaryMask |= 0x800;

            if (getAdminBoolean("tenants.totaljobs.visible"))
                summaryMask |= 0x10;

            if (getAdminBoolean("tenants.totallogins.visible"))
                summaryMask |= 0x20;

            if (getAdminBoolean("tenants.totalsecurityevents.visible"))
                summaryMask |= 0x40;

            if (getAdminBoolean("tenants.totalsystemevents.visible"))
                summaryMask |= 0x80;

            // Start of the statistics window; the end is always now.
            Date from = (timescale == TIMESCALE_7DAY)
                        ? DateUtilities.getOneWeekAgo()
                        : DateUtilities.get24HoursAgo();

            TenantPeer.populateSummaryFields(list, from, DateUtilities.getNow(), summaryMask, connection);

            // Runs after the summaries are populated, so the grouping and post-filtering steps can
            // use the summary properties mapped in the search columns.
            Helpers2.postSelect(this.list, crit, this.sorting, isExport ? null : this.paging, this.search, this.grouping, this.context);

            if (isExport) {
                // Non-empty arguments mean a selection: only tenants whose IDs appear in the
                // arguments are exported; with no arguments the whole filtered list is exported.
                if (getArgumentsAsString().length() > 0) {
                    List<Tenant> old = list;
                    this.list = new ArrayList<Tenant>();
                    for (Tenant o : old) {
                        if (argumentsContainsInteger(o.getTenantID()))
                            this.list.add(o);
                    }
                }
                exportT0CSV(SCREEN_SETTING_KEY);
                String targetName = "";
                Integer targetId = null;
                // The event names a target only when exactly one tenant was exported; otherwise
                // the ID is null and the name is empty.
                if (list.size() == 1) {
                    targetName = list.get(0).getName();
                    targetId = list.get(0).getTenantID();
                }
                SystemEventPeer.saveEvent(SystemEvent.Type.TENANT_EXPORTED, Tenant.class, targetId, targetName, tNConnection);
            }
        } catch (Exception ex) {
            // Any failure while loading or exporting, including a failed connection, is rethrown
            // as a ModelException. The finally block still closes both connections.
            throw new ModelException("Error loading data", ex);
        } finally {
            this.context.close(connection);
            this.context.close(tNConnection);
        }

        return true;
    }

    /**
     * Comma-separated IDs of listed tenants pending deletion, in list order. For example, tenants
     * 3 (pending), 5 (active) and 7 (pending) give "3,7", and no matches give "".
     */
    public String getPendingDeletionList() {
        StringBuffer sb = new StringBuffer();
        for (Tenant tenant : list) {
            if (tenant.getStateAsTenantState().equals(TenantState.PENDING_DELETION)) {
                // A comma is added only before the second and later IDs, so the string has no
                // leading or trailing separator.
                if (sb.length() != 0)
                    sb.append(",");
                sb.append(tenant.getTenantID());
            }
        }
        return sb.toString();
    }

    /**
     * Same join as getPendingDeletionList, but for tenants whose state is CONFIRMATION_REQUIRED.
     */
    public String getConfirmationRequiredList() {
        StringBuilder sb = new StringBuilder();
        for (Tenant tenant : list) {
            if (tenant.getStateAsTenantState().equals(TenantState.CONFIRMATION_REQUIRED)) {
                if (sb.length() != 0)
                    sb.append(",");
                sb.append(tenant.getTenantID());
            }
        }
        return sb.toString();
    }

    /**
     * Comma-separated IDs of the listed tenants the current user may sign in as.
     */
    public String getCanSignInAsTenantList() {
        // Calls canSignInAsTenant once per row, which may load that tenant's settings each time.
        StringBuffer sb = new StringBuffer();
        for (Tenant tenant : list) {
            if (canSignInAsTenant(tenant.getTenantID(), this.context)) {
                if (sb.length() != 0)
                    sb.append(",");
                sb.append(tenant.getTenantID());
            }
        }
        return sb.toString();
    }


    public List<Tenant> getList() {
        return this.list;
    }

    public Sorting2<Tenant> getSorting() {
        return this.sorting;
    }

    public AdvancedSearch2<Tenant> getSearch() {
        return this.search;
    }

    public Paging2 getPaging() {
        return this.paging;
    }

    public Grouping2 getGrouping() {
        return this.grouping;
    }

    public String getSettingKey() {
        return SCREEN_SETTING_KEY;
    }

    public boolean isT0Context() {
        return this.context.isT0();
    }

    public boolean canCreateTenants() {
        return can(Rights.Right.CREATE_TENANTS);
    }

    public boolean canDeleteTenants() {
        return can(Rights.Right.DELETE_TENANTS);
    }

    public boolean canEditTenantDatabaseServers() {
        return can(Rights.Right.CREATE_AND_EDIT_TENANT_DATABASE_SERVERS);
    }

    /**
     * Allows sign-in only from T0 with the SIGN_IN_AS_TENANT right. When the system-wide
     * primary-tenant access setting is on, the tenant's own flag must also be set. For example,
     * with the system setting on and the tenant's flag off, the result is false; with the system
     * setting off, the right alone is enough.
     */
    public static boolean canSignInAsTenant(Integer tenantID, Context context) {
        if (!context.isT0()) {
            return false;
        }

        if (!Security.can(context, Rights.Right.SIGN_IN_AS_TENANT)) {
            return false;
        }

        if (Settings.loadSystemSettingAsBoolean(SystemSettingEditable.primaryTenantAccessAllowEnabled, context)) {
            try {
                SystemContext tenantContext = Tenants.getTenantSystemContext(tenantID);
                if (Settings.loadSystemSettingAsBoolean(SystemSettingEditable.primaryTenantAccessAllowFlag, tenantContext)) {
                    return true;
                } else {
                    return false;
                }
            } catch (SQLException ex) {
                log.error("Could not access tenant settings", ex);
                return false;
            }
        } else {
            return true;
        }
    }

    public boolean isMultiTenantReady() {
        return MultiTenantHelper.isMultiTenantReady(this.context);
    }

    /**
     * Always false, so the search helper is told this screen supplies no search converter.
     */
    public boolean implementsASearchConverter() {
        return false;
    }

    public String getTimeScaleText() {
        // Any value other than TIMESCALE_7DAY is shown with the 24-hour label.
        if (timescale == TIMESCALE_7DAY) {
            return this.rm.getString("tenants.timescale.7day");
        }
        return this.rm.getString("tenants.timescale.24hour");
    }

}
