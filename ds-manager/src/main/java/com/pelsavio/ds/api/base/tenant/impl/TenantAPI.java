/*
 * Implements the tenant REST operations: listing and searching tenants; creating, describing,
 * modifying and deleting them; issuing a service-account API key inside a tenant; and reading or
 * changing a tenant's event storage settings. Each public method takes the caller's UserContext
 * from a request attribute. Tenants are read over a T0 connection through the private get, which
 * checks the VIEW_TENANTS right, and are turned into API objects by convert. Creation and
 * modification both go through save, which fills a database Tenant and runs a TenantSaveCommand
 * through triggerTenantSaveCommand. A synchronous save is then reloaded through describeTenant.
 * Event storage settings are prefixed tenant properties that constructEventsStorageFromProps turns
 * into EventStorageSettings.
 */
package com.pelsavio.ds.api.base.tenant.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.TenantCacheActionInfo;
import com.dranotix.manager.core.TenantCacheFacade;
import com.dranotix.manager.core.command.TenantDeleteCommand;
import com.dranotix.manager.core.command.TenantSaveCommand;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.settings.T0SettingInfo;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.LocaleUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.apikey.impl.APIKeyAPI;
import com.pelsavio.ds.api.base.apikey.objects.APIKey;
import com.pelsavio.ds.api.base.storageserver.objects.EventStorageSettings;
import com.pelsavio.ds.api.base.tenant.contract.ITenantAPI;
import com.pelsavio.ds.api.base.tenant.objects.Tenants;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.crypto.PrivateKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.MTException;
import com.pelsavio.ds.platform.objects.mt.MultiTenantLicenseModeType;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.TenantNotFoundException;
import com.pelsavio.ds.platform.objects.mt.TenantState;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.tenants.TenantService;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.InternalServerErrorException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantAPI extends API<Integer> implements ITenantAPI {
    // Job scheduler type poked after a cached tenant has been used.
    protected static final int JOB_SCHEDULER_TYPE_ID = 9000;
    /**
     * Reads and writes the per-tenant key/value properties used by the event storage methods; it
     * comes in through the constructor, so a different TenantService can be supplied.
     */
    private TenantService tenantService;
    private static final String EVENTS_STORAGE_NAMESPACE = "eventsstorage";

    /**
     * Created lazily on the first event storage call and then reused; because the field is static,
     * all instances share it.
     */
    private static T0SettingInfo.T0SettingInfoPassword sharedSecretSetting = null;

    public static final Logger logger = LoggerFactory.getLogger(TenantAPI.class);

    /**
     * The no-argument constructor builds its own TenantService.
     */
    public TenantAPI() {
        this(new TenantService());
    }

    /**
     * Registers the field names that search filters may use, each mapped to a Tenant table column
     * with its type (string, numeric, boolean, date or choice); tenantState goes through the value
     * map of the API TenantState enum.
     */
    public TenantAPI(TenantService ts) {
        super(Tenant.getSchemaTableStatic());
        addStringSearchColumn("name", Tenant.NAME.getName());
        addNumericSearchColumn("databaseServerID", Tenant.DATABASESERVERID.getName());
        addStringSearchColumn("description", Tenant.DESCRIPTION.getName());
        addStringSearchColumn("GUID", Tenant.GUID.getName());
        addStringSearchColumn("timeZone", Tenant.TIMEZONE.getName());
        addBooleanSearchColumn("demoMode", Tenant.DEMOMODE.getName());
        addBooleanSearchColumn("hideUnlicensedModules", Tenant.HIDEUNLICENSEDMODULES.getName());
        addDateSearchColumn("lastSigninTime", Tenant.LASTSIGNINTIME.getName());
        addChoiceSearchColumn("tenantState", Tenant.STATE.getName(),
                APIEnum.getValueMap(com.pelsavio.ds.api.base.tenant.objects.Tenant.TenantState.class));
        addStringSearchColumn("cloudOneAccountID", Tenant.CLOUDONEACCOUNTID.getName());
        this.tenantService =ts;
    }

    @Override
    public Tenants listTenants(HttpServletRequest request) {
        // Listing is a search with a null filter.
        return searchTenants(request, null);
    }

    @Override
    public Tenants searchTenants(HttpServletRequest request, SearchFilter searchFilter) {
        // Every public method reads the caller's context from this same request attribute.
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        List<Tenant> tenantList = new ArrayList<>();
        try (T0Connection t0Connection = context.beginT0Connection()) {
            Criteria criteria = getFilteredCriteria(searchFilter, context);
            List<Tenant> tenants = TenantPeer.doSelect(criteria, t0Connection);
            // This records how many rows the query pulled, before post-filtering;
            // ResponseItemCount at the end records how many are actually returned.
            request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", tenants.size());
            // Fills each tenant's summary fields for the window from 24 hours ago to now; the same
            // call, with the same arguments, is made wherever tenants are loaded.
            TenantPeer.populateSummaryFields(tenants, DateUtilities.get24HoursAgo(), DateUtilities.getNow(), 64783,
                    t0Connection);
            tenantList.addAll(tenants);
            // Post-filtering works on the mutable copy, so it can drop rows that the database
            // query matched; the raw cast lets the method accept the Tenant list.
            filterPostProcess(searchFilter, (List) tenantList);
        } catch (SQLException ex) {
            // SQL failures become a 500 response.
            throw new InternalServerErrorException(ex);
        }

        Tenants responseList = new Tenants();
        for (Tenant tenant : tenantList) {
            responseList.add(convert(tenant));
        }
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
        return responseList;
    }

    /**
     * Holds the shared body of creation once a cache action has been chosen. It validates the
     * request, strips activation codes when the license mode is not per-tenant and saves through
     * save. It then either returns the partly configured tenant at once (asynchronous) or reloads
     * the finished tenant with describeTenant.
     */
    protected com.pelsavio.ds.api.base.tenant.objects.Tenant createTenant(HttpServletRequest request,
                                                                            Context context,
                                                                            com.pelsavio.ds.api.base.tenant.objects.Tenant requestTenant,
                                                                            TenantCacheActionInfo cacheInfo,
                                                                            Boolean confirmationRequired,
                                                                            boolean asynchronous) throws Exception {
        if (requestTenant == null) {
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.account.nullTenantID"));
        }
        if (requestTenant.getAdministrator() == null) {
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.account.nullAdministrator"));
        }
        // cacheInfo is required because save reads its action to decide whether to reuse a cached
        // tenant.
        if (cacheInfo == null) {
            throw new MTException("Cacheinfo must not be null.");
        }
        // Activation codes are kept only when the multi-tenant license mode setting equals the
        // PER_TENANT type code; otherwise they are dropped and logged rather than rejected.
        if (requestTenant.getActivationCodes() != null
                && Settings.loadT0SystemSettingFromT0AsInt(SystemSettingEditable.systemMultiTenantLicenseModeType) != MultiTenantLicenseModeType.PER_TENANT.getTypeCode())  {
            requestTenant.setActivationCodes(null);
            log.info("Removed activationCodes from request because license mode type is not per-tenant");
        }
        Tenant newTenant = null;
        try {
            // A null confirmationRequired counts as false.
            newTenant = save(new Tenant(), requestTenant, cacheInfo, confirmationRequired != null && confirmationRequired, asynchronous, context);
            if (asynchronous) {
                // configuration is still running in the background, so return the tenant as saved so far
                try (T0Connection t0Connection = context.beginT0Connection()) {
                    TenantPeer.populateSummaryFields(Arrays.asList(new Tenant[]{newTenant}), DateUtilities.get24HoursAgo(),
                            DateUtilities.getNow(), 64783, t0Connection);
                }
                return convert(newTenant);
            }
        } catch (SQLException ex) {
            // An SQL failure during the save is wrapped in a localized "unable to create"
            // SQLException, logged, recorded as a TENANT_CREATION_FAILED system event and
            // rethrown; other exception types pass through without the event.
            SQLException retExp = new SQLException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(context.getLocale()), ex);
            log.error("Error creating new tenant.", retExp);
            SystemEventPeer.saveEventLogOnException(SystemEvent.Type.TENANT_CREATION_FAILED,
                    SystemEvent.Type.TENANT_CREATION_FAILED.getDescriptionResource(),
                    context);
            throw retExp;
        }

        // the save command has finished, so reload the full tenant
        return describeTenant(request, newTenant.getTenantID());
    }

    /**
     * This is the public entry point for creation. It checks the multi-tenant license and the
     * required fields, then decides whether a pre-built tenant from the tenant cache can be
     * activated instead of building a new one.
     */
    @Override
    public com.pelsavio.ds.api.base.tenant.objects.Tenant createTenant(HttpServletRequest request,
                                                                         com.pelsavio.ds.api.base.tenant.objects.Tenant requestTenant,
                                                                         Boolean bypassTenantCache,
                                                                         Boolean confirmationRequired,
                                                                         Boolean asynchronous) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        if (!ManagerGlobals.isLicensed(Core.MT, context)) {
            throw new ForbiddenException(new Resource(CoreNamespace.CNS, "error.tenant.multiTenantLicenseExpired"));
        }
        if (requestTenant == null) {
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.account.nullTenantID"));
        }
        if (requestTenant.getAdministrator() == null) {
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.account.nullAdministrator"));
        }
        // The locale is required here because its language forms the cache key.
        if (requestTenant.getLocale() == null) {
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.account.nullLocale"));
        }
        TenantCacheFacade cache = TenantCacheFacade.getFacade();
        Tenant cachedTenant = null;
        Locale locale = LocaleUtilities.parseLocale(requestTenant.getLocale().getLocaleString());
        // The cache is used only when it reports the locale language and activation codes as
        // eligible and the caller passed bypassTenantCache explicitly as false; a null
        // bypassTenantCache skips the cache just as true does.
        if (cache.isCacheEligibleCreate(new TenantCacheFacade.CacheKey(locale.getLanguage()), requestTenant.getActivationCodes())
                && bypassTenantCache != null && !bypassTenantCache) {
            cachedTenant = cache.getTenantForActivation(new TenantCacheFacade.CacheKey(locale.getLanguage()), null, context);
        }
        try {
            TenantCacheActionInfo cacheInfo = null;
            // With no cached tenant, save builds a new Tenant (NOT_CACHE_WORK); with one, save
            // reuses it (ACTIVATING).
            if (null == cachedTenant) {
                cacheInfo = new TenantCacheActionInfo(TenantCacheActionInfo.CacheAction.NOT_CACHE_WORK, null);
            } else {
                cacheInfo = new TenantCacheActionInfo(TenantCacheActionInfo.CacheAction.ACTIVATING, cachedTenant);
            }
            // A null asynchronous flag means a synchronous save.
            boolean async = false;
            if (asynchronous != null) {
                async = asynchronous;
            }
            return createTenant(request, context, requestTenant, cacheInfo, confirmationRequired, async);
        } finally {
            // Because this runs in finally, the job scheduler is poked in the T0 system context
            // whenever a cached tenant was taken, whether or not creation succeeded.
            if (null != cachedTenant) {
                Scheduler.poke(JobScheduler.Type.fromDatabaseValue(JOB_SCHEDULER_TYPE_ID), null,
                        com.dranotix.manager.core.Tenants.getT0SystemContext().getTenantInfo());
            }
        }
    }

    @Override
    public com.pelsavio.ds.api.base.tenant.objects.Tenant describeTenant(HttpServletRequest request, Integer tenantID) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        try (T0Connection connection = context.beginT0Connection()) {
            return convert(get(tenantID, connection));
        }
    }

    /**
     * Loads the tenant first, so an unknown ID fails with NotFoundException before the
     * EDIT_TENANT_GENERAL_PROPERTIES right is checked. It then saves with no cache info,
     * synchronously and without confirmation, and returns the reloaded tenant.
     */
    @Override
    public com.pelsavio.ds.api.base.tenant.objects.Tenant modifyTenant(HttpServletRequest request,
                                                                         Integer tenantID,
                                                                         com.pelsavio.ds.api.base.tenant.objects.Tenant requestTenant) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        if (requestTenant == null) {
            throw new BadRequestException();
        }

        Tenant tenant = null;
        try (T0Connection connection = context.beginT0Connection()) {
            tenant = get(tenantID, connection);
        }
        if (Security.can(context, Rights.Right.EDIT_TENANT_GENERAL_PROPERTIES)) {
            save(tenant, requestTenant, null, false, false, context);
        } else {
            throw new ForbiddenException();
        }

        return this.describeTenant(request, tenant.getTenantID());
    }

    /**
     * A null or non-positive ID is rejected as a bad request. An ID that does not exist, or that
     * the caller cannot view, returns quietly, so repeated deletes of the same tenant succeed.
     */
    @Override
    public void deleteTenant(HttpServletRequest request, Integer tenantID) throws SQLException {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        if (tenantID == null || tenantID <= 0) {
            throw new BadRequestException(PlatformResources.ERROR_TENANT_NAME_CAN_NOT_BE_BLANK);
        }

        try (T0Connection connection = context.beginT0Connection()) {
            get(tenantID, connection); //throw not found here
        } catch (NotFoundException e) {
            return;
        }

        try {
            // If the tenant disappears between the check and the command, TenantNotFoundException
            // becomes a 404; any other exception becomes a 500 carrying the localized "unable to
            // remove" message.
            new TenantDeleteCommand(tenantID, context).execute();
        } catch (TenantNotFoundException ex) {
            throw new NotFoundException(PlatformResources.ERROR_TENANT_ID_DOES_NOT_EXIST);
        } catch (Exception ex) {
            throw new InternalServerErrorException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_REMOVE.getString(context.getLocale()));
        }
    }

    /**
     * Saves the key through APIKeyAPI under a new non-editable Administrator in the given context;
     * the public overload passes the tenant's system context, so the key is created inside that
     * tenant.
     */
    protected APIKey generateTenantApiSecretKey(Context context, APIKey requestApiKey) throws Exception {
        APIKeyAPI api = new APIKeyAPI();
        Administrator administrator = new Administrator();
        administrator.setUserEditable(false);
        return api.save(administrator, requestApiKey, true, context);
    }

    /**
     * Creates a service account API key inside the given tenant, on behalf of the calling user.
     */
    @Override
    public APIKey generateTenantApiSecretKey(HttpServletRequest request, Integer tenantID, APIKey requestApiKey) throws Exception {
        if (tenantID == null) {
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.account.invalidTenantID"));
        }
        if (requestApiKey == null) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.missingParameter", new Object[]{"apiKey"}));
        }
        TenantInfo tenantInfo = com.dranotix.manager.core.Tenants.getTenantInfo(tenantID);
        // Unknown IDs and the T0 tenant itself are both rejected as invalid; only tenants that are
        // active and confirmed get a key.
        if (tenantInfo == null || tenantInfo.isT0()) {
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.account.invalidTenantID"));
        }
        if (!tenantInfo.getTenantState().isActiveAndConfirmed()) {
            throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.account.notActive"));
        }

        Context tenantSystemContext = com.dranotix.manager.core.Tenants.getTenantSystemContext(tenantInfo);
        if (tenantSystemContext == null) {
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.account.invalidTenantID"));
        }
        // Without a role in the request, the key gets the tenant's full-access administrator role,
        // looked up over a connection in the tenant's own system context.
        Integer roleID = requestApiKey.getRoleID();
        if (roleID == null) {
            try (TNConnection connection = tenantSystemContext.beginConnection()) {
                roleID = AdministratorRolePeer.getFullAccessAdministratorRoleID(connection);
            }
        }

        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        ResourceManager coreRM = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS.getResourceBundleKey());
        // The description names the calling user and is built from two localized messages: a
        // service-name prefix formatted with the caller's username, then a created-by sentence
        // containing that name.
        String serviceName = coreRM.format("all.authenticateAsTenantServiceAccountPrefix",
                new Object[]{context.getUserInfo().getUsername()});
        String description = coreRM.format("all.authenticateAsTenantServiceAccountCreatedByDescription",
                new Object[]{serviceName});

        Long expiryDateMillis = null;
        // With no expiry given, the key expires six hours from now; for example, a request at
        // 10:00 gets an expiry of 16:00 the same day, in epoch milliseconds.
        if (requestApiKey.getExpiryDate() == null) {
            //default value is six hours from now
            Calendar expiryDate = Calendar.getInstance();
            expiryDate.add(Calendar.HOUR_OF_DAY, 6);
            expiryDateMillis = expiryDate.getTimeInMillis();
        } else {
            expiryDateMillis = requestApiKey.getExpiryDate();
        }
        // Only locale, time zone, expiry and key name come from the request; active and
        // service-account are forced to true and description and role are set here, so the other
        // request fields are ignored.
        APIKey apiKey = new APIKey()
                .withActive(Boolean.TRUE)
                .withDescription(description)
                .withRoleID(roleID)
                .withLocale(requestApiKey.getLocale())
                .withTimeZone(requestApiKey.getTimeZone())
                .withExpiryDate(expiryDateMillis)
                .withKeyName(requestApiKey.getKeyName())
                .withServiceAccount(Boolean.TRUE);
        return generateTenantApiSecretKey(tenantSystemContext, apiKey);
    }

    /**
     * Runs the save in two phases. First it checks rights and creates the tenant inside a T0
     * transaction on a secondary connection, committed before configuration starts. Then
     * configureTenant runs on the caller's thread or, when asynchronous, on a separate thread
     * whose failures are only logged.
     */
    private void triggerTenantSaveCommand(TenantSaveCommand command, boolean asynchronous, Context context) throws Exception {
        T0Transaction t0Transaction = null;
        try {
            t0Transaction = context.beginT0Transaction(Context.suggestSecondaryConnectionName());
            command.checkRights();
            command.createTenant(t0Transaction);
            context.commit(t0Transaction);
        } finally {
            // The rollback in finally also runs after a successful commit; it covers checkRights
            // or createTenant throwing before the commit.
            context.rollback(t0Transaction);
        }
        if (!asynchronous) {
            // Configuration starts only after the creation transaction has committed, and in the
            // synchronous case its exceptions propagate to the caller.
            command.configureTenant();
        } else {
            // Each asynchronous save gets its own executor; shutdown lets the submitted task
            // finish but accepts no new ones, so the thread ends once configuration is done.
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    command.configureTenant();
                } catch (Exception e) {
                    log.error("Error when saving tenant " + command.getTenant().getName(), e);
                }
            });
            // Do not wait for all tasks to complete execution
            executor.shutdown();
        }
    }

    // True if every TenantModulesVisible value other than ALL appears in the given modules.
    private boolean includeAllModules(com.pelsavio.ds.api.base.tenant.objects.Tenant.TenantModulesVisible[] modules) {
        // For example, if the values were A, B and ALL, then [A, B] returns true and [A] returns
        // false; ALL itself is never required.
        final List<com.pelsavio.ds.api.base.tenant.objects.Tenant.TenantModulesVisible> modulesList = Arrays.asList(modules);
        for (com.pelsavio.ds.api.base.tenant.objects.Tenant.TenantModulesVisible value : com.pelsavio.ds.api.base.tenant.objects.Tenant.TenantModulesVisible.values()) {
            if (value != com.pelsavio.ds.api.base.tenant.objects.Tenant.TenantModulesVisible.ALL && !modulesList.contains(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills a database Tenant from the API request and hands it to a TenantSaveCommand. A new
     * tenant either reuses the cached tenant (INITIALIZING or ACTIVATING) or is built here with
     * its database server. It then gets all modules visible, hideUnlicensedModules defaulting to
     * true, a trimmed name and a fresh GUID-based password. For an existing tenant, only state and
     * hideUnlicensedModules are handled before the shared fields. The tenant returned is the one
     * saved, which for a cached tenant is cacheInfo.tenant rather than original.
     */
    private Tenant save(Tenant original, com.pelsavio.ds.api.base.tenant.objects.Tenant update, final TenantCacheActionInfo cacheInfo, boolean confirmationRequired, boolean asynchronous, Context context) throws Exception {
        Tenant dbTenant = original;
        if (original.isNew()) {
            if (cacheInfo.action == TenantCacheActionInfo.CacheAction.INITIALIZING || cacheInfo.action == TenantCacheActionInfo.CacheAction.ACTIVATING) {
                dbTenant = cacheInfo.tenant;
            } else {
                dbTenant = new Tenant();
                if (update.getDatabaseServerID() != null) {
                    final long maxValue = Integer.MAX_VALUE;
                    final long minValue = Integer.MIN_VALUE;
                    // Integer.MAX_VALUE + 1, computed as a long, is the value that selects the
                    // primary database server and is stored as real ID 0, so 2147483648 becomes 0.
                    // Any other value must fit in an int: 2147483649, or anything below
                    // Integer.MIN_VALUE, is rejected.
                    Long defaultPrimaryDatabaseServerId = maxValue + 1;
                    if (update.getDatabaseServerID().equals(defaultPrimaryDatabaseServerId)) {
                        dbTenant.setRealDatabaseServerID(new Integer(0));
                    } else {
                        if (update.getDatabaseServerID().compareTo(defaultPrimaryDatabaseServerId) > 0
                                || update.getDatabaseServerID().compareTo(new Long(minValue)) < 0) {
                            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.account.invalidDatabaseID"));
                        }
                        dbTenant.setRealDatabaseServerID(update.getDatabaseServerID().intValue());
                    }
                }
            }
            dbTenant.setAllModulesVisible(true);
            dbTenant.setHideUnlicensedModules(update.getHideUnlicensedModules() == null ? true : update.getHideUnlicensedModules());

            if (StringUtils.isNotBlank(update.getName())) {
                dbTenant.setName(update.getName().trim());
            }
            // The GUIDGenerator string becomes the tenant password, which convert returns as
            // agentInitiatedActivationPassword.
            dbTenant.setPassword(new GUIDGenerator().toString());
        } else {
            // Only ACTIVE, SUSPENDED and SUSPENDED_DB_LOCKED can be set through the API; any other
            // requested state is silently ignored. The state is set on original, which for an
            // existing tenant is the same object as dbTenant.
            if (update.getTenantState() != null) {
                TenantState state = TenantState.getState(update.getTenantState().getValue());
                if (Arrays.asList(TenantState.ACTIVE, TenantState.SUSPENDED, TenantState.SUSPENDED_DB_LOCKED).contains(state)) {
                    original.setState(state);
                }
            }
            if (update.getHideUnlicensedModules() != null) {
                dbTenant.setHideUnlicensedModules(update.getHideUnlicensedModules());
            }
        }

        // A list that contains ALL, or that names every module other than ALL, marks the tenant as
        // all-visible with a null list; otherwise the converted names are stored and all-visible
        // is cleared.
        if (update.getModulesVisible() != null) {
            String[] modulesVisible = convert(update.getModulesVisible());
            if (Arrays.asList(modulesVisible).contains(com.pelsavio.ds.api.base.tenant.objects.Tenant.TenantModulesVisible.ALL.name())
                    || includeAllModules(update.getModulesVisible())) {
                dbTenant.setAllModulesVisible(true);
                dbTenant.setModulesVisible(null);
            } else {
                dbTenant.setAllModulesVisible(false);
                dbTenant.setModulesVisible(modulesVisible);
            }
        }
        if (update.getTimeZone() != null) {
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown zone
            // is saved as GMT rather than rejected.
            TimeZone tz = java.util.TimeZone.getTimeZone(update.getTimeZone());
            dbTenant.setTimeZone(tz.getID());
        }
        if (update.getDescription() != null) {
            dbTenant.setDescription(update.getDescription());
        }
        if (update.getLocale() != null) {
            // update language and country
            Locale locale = LocaleUtilities.parseLocale(update.getLocale().getLocaleString());
            dbTenant.setLanguage(locale.getLanguage());
            dbTenant.setCountry(locale.getCountry());
        }
        if (update.getDemoMode() != null) {
            dbTenant.setDemoMode(update.getDemoMode());
        }

        TenantSaveCommand command = new TenantSaveCommand(dbTenant, cacheInfo, context);
        // The administrator credentials are passed only to the command; they are not set on
        // dbTenant.
        if (update.getAdministrator() != null) {
            command.setAdminUsername(update.getAdministrator().getUsername());
            command.setAdminPassword(update.getAdministrator().getPassword());
            command.setAdminEmailAddress(update.getAdministrator().getEmailAddress());
        }
        if (update.getActivationCodes() != null) {
            command.setActivationCodes(update.getActivationCodes());
        }

        command.setConfirmationRequired(confirmationRequired);
        command.setTenantAddedCallbackOtherData(null);
        triggerTenantSaveCommand(command, asynchronous, context);
        return dbTenant;
    }

    /**
     * Builds the API Tenant from a database Tenant and adds the primary contacts read from the
     * tenant's own database, ordered by administrator ID. A null database server ID becomes 0 and
     * a null time zone becomes an empty string. Modules come out either as [ALL] or as the stored
     * names mapped with valueOf.
     */
    private com.pelsavio.ds.api.base.tenant.objects.Tenant convert(Tenant dbTenant) {
        Long databaseServerID = new Long(0);
        if (dbTenant.getDatabaseServerID() != null) {
            databaseServerID = dbTenant.getDatabaseServerID().longValue();
        }

        com.pelsavio.ds.api.base.administrator.objects.Administrator[] primaryContacts = null;
        // An SQLException here only logs a warning; the tenant is still returned with
        // primaryContacts null, which is also the result when the tenant has no primary contacts.
        try {
            SystemContext tenantContext = com.dranotix.manager.core.Tenants.getTenantSystemContext(dbTenant.getTenantInfo());
            try (TNConnection tnConnection = tenantContext.beginConnection()) {
                Criteria criteria = new Criteria().where(new Where("PrimaryContact", true));
                criteria.orderBy("AdministratorID", Types.INTEGER, true);
                List<Administrator> administratorList = AdministratorPeer.doSelect(criteria, tnConnection);
                if (!administratorList.isEmpty()) {
                    primaryContacts = new com.pelsavio.ds.api.base.administrator.objects.Administrator[administratorList.size()];
                    for (int i = 0; i < administratorList.size(); i++) {
                        Administrator administrator = administratorList.get(i);
                        primaryContacts[i] = new com.pelsavio.ds.api.base.administrator.objects.Administrator();
                        primaryContacts[i].setID(administrator.getAdministratorID());
                        primaryContacts[i].setUsername(administrator.getUsername());
                        primaryContacts[i].setRoleID(administrator.getAdministratorRoleID());
                        primaryContacts[i].setEmailAddress(administrator.getEmailAddress());
                    }
                }
            }
        } catch (SQLException ex) {
            log.warn("Could not obtain primary contact information", ex);
            // Don't throw an error there
        }
        com.pelsavio.ds.api.base.tenant.objects.Tenant tenant = new com.pelsavio.ds.api.base.tenant.objects.Tenant()
                .withTenantID(dbTenant.getTenantID())
                .withDatabaseServerID(databaseServerID)
                .withDescription(dbTenant.getDescription())
                .withGUID(dbTenant.getGuid())
                .withName(dbTenant.getName())
                .withTenantState(com.pelsavio.ds.api.base.tenant.objects.Tenant.TenantState.forValue(dbTenant.getState()))
                .withLastSigninTime(convert(dbTenant.getLastSigninTime()))
                .withHideUnlicensedModules(dbTenant.isHideUnlicensedModules())
                .withDemoMode(dbTenant.getDemoMode())
                .withTimeZone((dbTenant.getTimeZone() == null ? "" : dbTenant.getTimeZone().getID()))
                .withLocale(com.pelsavio.ds.api.base.common.enums.Locale.forLocaleString(dbTenant.getLocale().toLanguageTag()))
                .withAgentInitiatedActivationPassword(dbTenant.getPassword())
                .withPrimaryContacts(primaryContacts)
                .withCloudOneAccountID(dbTenant.getCloudOneAccountID());

        if (dbTenant.isAllModulesVisible()) {
            tenant.setModulesVisible(new com.pelsavio.ds.api.base.tenant.objects.Tenant.TenantModulesVisible[] {com.pelsavio.ds.api.base.tenant.objects.Tenant.TenantModulesVisible.ALL});
        } else {
            // valueOf throws IllegalArgumentException for any stored module name that matches no
            // TenantModulesVisible constant.
            tenant.setModulesVisible(dbTenant.getModulesVisible().stream()
                    .map(m -> com.pelsavio.ds.api.base.tenant.objects.Tenant.TenantModulesVisible.valueOf(m))
                    .toArray(com.pelsavio.ds.api.base.tenant.objects.Tenant.TenantModulesVisible[]::new));
        }
        return tenant;
    }

    /**
     * Loads a tenant by primary key and fills its summary fields, but only when the connection's
     * context has VIEW_TENANTS. A null ID, a missing row and a missing right all end in
     * NotFoundException, so callers cannot tell them apart.
     */
    private Tenant get(Integer tenantID, T0Connection t0Connection) throws SQLException {
        if (tenantID != null) {
            try {
                Tenant tenant = TenantPeer.retrieveByPK(tenantID, t0Connection);
                if (Security.can(t0Connection.getContext(), Rights.Right.VIEW_TENANTS)) {
                    TenantPeer.populateSummaryFields(Arrays.asList(new Tenant[]{tenant}), DateUtilities.get24HoursAgo(),
                            DateUtilities.getNow(), 64783, t0Connection);
                    return tenant;
                }
            } catch (ObjectNotFoundSQLException e) {
                throw new NotFoundException(e);
            }
        }
        throw new NotFoundException();
    }

    /**
     * Reads the tenant's storage properties under one prefix and converts them; a null tenant ID
     * is reported as not found.
     */
    @Override
    public EventStorageSettings describeTenantEventStorageSettings(final HttpServletRequest request, final Integer tenantID) throws Exception {
        if (tenantID == null) {
            throw new NotFoundException();
        }
        final UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        if (sharedSecretSetting == null) {
            sharedSecretSetting = SystemSettingHidden.createSharedSecretSetting(EVENTS_STORAGE_NAMESPACE);
        }
        // An empty shared secret is only logged at debug level; the response is still built, just
        // without a password.
        final String sharedSecret = Settings.loadT0SystemSettingFromT0AsString(sharedSecretSetting);
        if (sharedSecret.isEmpty()) {
            logger.debug("No shared-secret configured in namespace={} to encrypt password, returning response without it", EVENTS_STORAGE_NAMESPACE);
        }
        try (T0Connection c = context.beginT0Connection()) {
            // A source request header of exactly db-writer selects the dbwriter. keys; any other
            // value, or no header, selects the events. keys.
            String prefix = "db-writer".equals(request.getHeader("source")) ? "dbwriter." : "events.";
            final Map<String,String> props = this.tenantService.getTenantProperties(tenantID, prefix+"*", c);
            return constructEventsStorageFromProps(props, sharedSecret, context, prefix);
        }
    }

    /**
     * Requires at least one of name, user or password. Each non-empty one is written as a tenant
     * property in one T0 transaction, with user and password encrypted by the manager's private
     * key; blank fields leave the stored value unchanged. This always writes events. keys, while
     * describe may read dbwriter. keys.
     */
    @Override
    public EventStorageSettings modifyTenantEventStorageSettings(HttpServletRequest request, Integer tenantID, EventStorageSettings eventsStorage) throws Exception {
        if (tenantID == null) {
            throw new NotFoundException();
        }
        final UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        if (!validateEventsStorage(eventsStorage)) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidEventsStorage"));
        }
        if (sharedSecretSetting == null) {
            sharedSecretSetting = SystemSettingHidden.createSharedSecretSetting(EVENTS_STORAGE_NAMESPACE);
        }
        final String sharedSecret = Settings.loadT0SystemSettingFromT0AsString(sharedSecretSetting);
        if (sharedSecret.isEmpty()) {
            logger.debug("No shared-secret configured in namespace={} to encrypt password, returning response without it", EVENTS_STORAGE_NAMESPACE);
        }
        try (T0Transaction t = context.beginT0Transaction()) {
            // The current properties are read first, so the response can show the merged state
            // after the update without a second read.
            Map<String,String> currentProps = this.tenantService.getTenantProperties(tenantID, "events.*", t);
            final Map<String,String> toModifyProps = new HashMap<>();
            if (!StringUtils.isEmpty(eventsStorage.getName())) {
                toModifyProps.put("events.storage.name", eventsStorage.getName());
            }
            if (!StringUtils.isEmpty(eventsStorage.getUser())) {
                toModifyProps.put("events.storage.user", Crypt.encrypt(eventsStorage.getUser(), ManagerGlobals.getPrivateKey(context)));
            }
            if (!StringUtils.isEmpty(eventsStorage.getPassword())) {
                toModifyProps.put("events.storage.pw", Crypt.encrypt(eventsStorage.getPassword(), ManagerGlobals.getPrivateKey(context)));
            }
            for(Map.Entry<String,String> prop : toModifyProps.entrySet()) {
                this.tenantService.setTenantProperty(tenantID, prop.getKey(), prop.getValue(), t);
            }
            // The newly written encrypted values overwrite the ones read, so the response takes
            // the same form that describe returns.
            currentProps.putAll(toModifyProps);
            context.commit(t);
            return constructEventsStorageFromProps(currentProps, sharedSecret, context, "events.");
        }
    }

    /**
     * Removes the storage ID, name, user and password keys from a copy of the properties, and
     * reports every key left over as an event type with the prefix removed. The user is decrypted
     * with the manager's private key when present. The password is decrypted, re-encrypted with
     * the shared secret and Base64-encoded; with no shared secret it is left out of the response.
     */
    private EventStorageSettings constructEventsStorageFromProps(
            final Map<String,String> props, final String sharedSecret, final UserContext context, String prefix)
            throws UnsupportedEncodingException, DecoderException,
            GeneralSecurityException {
        String STORAGEID_PROPERTY = prefix.equals("dbwriter.")? "dbwriter.storage.id" : "events.storage.id";
        String STORAGENAME_PROPERTY = prefix.equals("dbwriter.")? "dbwriter.storage.name" : "events.storage.name";
        String USER_PROPERTY = prefix.equals("dbwriter.")? "dbwriter.storage.user" : "events.storage.user";
        String PASSWORD_PROPERTY = prefix.equals("dbwriter.")? "dbwriter.storage.pw" : "events.storage.pw";

        // Working on a copy leaves the caller's map intact, since the removals below decide which
        // keys count as event types.
        final Map<String, String> propsCopy = new HashMap<>(props);
        final EventStorageSettings toReturn = new EventStorageSettings();
        final String storageId = propsCopy.remove(STORAGEID_PROPERTY);
        toReturn.withID(StringUtils.isEmpty(storageId) ? null : Integer.valueOf(storageId))
                .withName(propsCopy.remove(STORAGENAME_PROPERTY))
                .withUser(propsCopy.get(USER_PROPERTY) == null
                        ? propsCopy.remove(USER_PROPERTY)
                        : Crypt.decrypt(propsCopy.remove(USER_PROPERTY), ManagerGlobals.getPrivateKey(context)));
        // send back the password, re-encrypted with the shared secret, if one is configured
        if (!StringUtils.isEmpty(propsCopy.get(PASSWORD_PROPERTY))){
            if (!StringUtils.isEmpty(sharedSecret)) {
                String plainTextPassword = Crypt.decrypt(propsCopy.remove(PASSWORD_PROPERTY), ManagerGlobals.getPrivateKey(context));
                final byte[] encryptedPassword = Crypt.encrypt(plainTextPassword.getBytes(StandardCharsets.UTF_8), new PrivateKey(sharedSecret));
                final String b64EncodedEncryptedPassword = new String(Base64.getEncoder().encode(encryptedPassword), StandardCharsets.UTF_8);
                toReturn.setPassword(b64EncodedEncryptedPassword);
            } else {
                // drop the key so it is not listed among the event types
                propsCopy.remove(PASSWORD_PROPERTY);
            }
        }
        // replaceAll treats the prefix as a regular expression and strips each match from the key,
        // so events.login becomes login.
        toReturn.setEventTypes(propsCopy.entrySet().stream()
                .map(e -> e.getKey().replaceAll(prefix, ""))
                .collect(Collectors.toCollection(ArrayList::new)));
        return toReturn;
    }

    /**
     * Returns true when at least one of name, user or password is non-empty; when all three are
     * empty, modify rejects the request with a ValidationException.
     */
    private boolean validateEventsStorage(final EventStorageSettings es) {
        return !StringUtils.isEmpty(es.getName()) ||
                !StringUtils.isEmpty(es.getUser()) ||
                !StringUtils.isEmpty(es.getPassword());
    }

}
