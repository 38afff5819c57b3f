/*
 * Stores a tenant record and then sets the tenant up. Three static callback registries, keyed by
 * namespace, are shared by every instance: state change callbacks run inside createTenant's
 * primary tenant transaction, while module-configured and tenant-added callbacks run in
 * configureTenant after that transaction has committed. createTenant stores in the created field
 * whether the tenant counts as new, and configureTenant reads that field, so createTenant must run
 * first; callers may call both directly with their own transaction, otherwise executeBody does
 * both. The cache action picks the path: INITIALIZING keeps the tenant's state and writes no
 * history, ACTIVATING skips the database setup, and any action other than NOT_CACHE_WORK makes the
 * tenant count as new even when its record already exists.
 */
package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.TenantCacheActionInfo;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.TenantDatabaseServer;
import com.dranotix.manager.core.db.TenantDatabaseServerPeer;
import com.dranotix.manager.core.db.TenantHistory;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.persistence1.Persistence1;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ITenantConfirmationEmailGenerator;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.TenantOperationType;
import com.pelsavio.ds.platform.objects.mt.TenantState;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.impl.TenantAPI;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

/**
 * Creates a tenant, or stores the changes of one, in two steps: createTenant stores the tenant
 * record (in the caller's primary tenant transaction), configureTenant then sets the tenant up
 * (its database, plug-ins, first administrator, licenses: the module-configured callbacks do it)
 * and tells the tenant-added callbacks. execute() runs both. A new tenant needs CREATE_TENANTS,
 * a change EDIT_TENANT_GENERAL_PROPERTIES; both only in the primary tenant, and a new tenant also
 * needs the multi-tenant license.
 */
public class TenantSaveCommand extends Command {

    /** What the tenant-added callbacks get. */
    public static class TenantAddedCallbackData {
        private final TenantInfo tenantInfo;
        /**
         * Null when the tenant was created with the INITIALIZING cache action, since
         * configureTenant then writes no history record.
         */
        private final TenantHistory tenantHistory;
        /**
         * Handed over unchanged from setTenantAddedCallbackOtherData.
         */
        private final Map<String, String> otherData;

        public TenantAddedCallbackData(TenantInfo tenantInfo, TenantHistory tenantHistory, Map<String, String> otherData) {
            this.tenantInfo = tenantInfo;
            this.tenantHistory = tenantHistory;
            this.otherData = otherData;
        }

        public TenantInfo getTenantInfo() {
            return tenantInfo;
        }

        public TenantHistory getTenantHistory() {
            return tenantHistory;
        }

        /** Data of the caller for the callbacks, or null. */
        public Map<String, String> getOtherData() {
            return otherData;
        }
    }

    /** What the tenant state change callbacks get: the tenant with its new state set. */
    public static class TenantStateChangeCallbackData {
        private final Tenant tenant;
        private final String username;
        /**
         * The primary tenant transaction of createTenant, not yet committed, so the new state is
         * not stored for good while the callbacks run and their work shares that transaction.
         */
        private final T0Session session;

        public TenantStateChangeCallbackData(Tenant tenant, String username, T0Session session) {
            this.tenant = tenant;
            this.username = username;
            this.session = session;
        }

        public Tenant getTenant() {
            return tenant;
        }

        /** Who changed the state. */
        public String getUsername() {
            return username;
        }

        public T0Session getSession() {
            return session;
        }
    }

    /** What the module-configured callbacks get: all they need to set the new tenant up. */
    public static class TenantModuleConfiguredCallbackData {
        private final Context context;
        private final TenantInfo tenantInfo;
        /**
         * adminUsername, adminPassword, adminEmail and activationCodes stay null unless the
         * matching setter was called on the command.
         */
        private final String adminUsername;
        private final String adminPassword;
        private final String adminEmail;
        private final String[] activationCodes;
        private final boolean confirmationRequired;
        /**
         * When built by the command this is never null, because its constructor replaces a missing
         * cache info with NOT_CACHE_WORK.
         */
        private final TenantCacheActionInfo cacheInfo;

        public TenantModuleConfiguredCallbackData(Context context, TenantInfo tenantInfo, String adminUsername, String adminPassword,
                String adminEmail, String[] activationCodes, boolean confirmationRequired, TenantCacheActionInfo cacheInfo) {
            this.context = context;
            this.tenantInfo = tenantInfo;
            this.adminUsername = adminUsername;
            this.adminPassword = adminPassword;
            this.adminEmail = adminEmail;
            this.activationCodes = activationCodes;
            this.confirmationRequired = confirmationRequired;
            this.cacheInfo = cacheInfo;
        }

        public Context getContext() {
            return context;
        }

        public TenantInfo getTenantInfo() {
            return tenantInfo;
        }

        public String getAdminUsername() {
            return adminUsername;
        }

        public String getAdminPassword() {
            return adminPassword;
        }

        public String getAdminEmail() {
            return adminEmail;
        }

        public String[] getActivationCodes() {
            return activationCodes;
        }

        public boolean isConfirmationRequired() {
            return confirmationRequired;
        }

        public TenantCacheActionInfo getCacheInfo() {
            return cacheInfo;
        }
    }

    /**
     * Static registries shared by every instance and every tenant save; callbacks are added and
     * removed per namespace.
     */
    private static final ThingsByNamespace<IVoidCallback<TenantAddedCallbackData, Exception>> tenantAddedCallbacks =
        new ThingsByNamespace<IVoidCallback<TenantAddedCallbackData, Exception>>();
    private static final ThingsByNamespace<IVoidCallback<TenantStateChangeCallbackData, SQLException>> stateChangeCallbacks =
        new ThingsByNamespace<IVoidCallback<TenantStateChangeCallbackData, SQLException>>();
    private static final ThingsByNamespace<IVoidCallback<TenantModuleConfiguredCallbackData, Exception>> moduleConfiguredCallbacks =
        new ThingsByNamespace<IVoidCallback<TenantModuleConfiguredCallbackData, Exception>>();

    /** Also registered with the tenant REST API, which creates tenants through its own path. */
    public static void registerOnTenantAddedCallback(Namespace namespace, IVoidCallback<TenantAddedCallbackData, Exception> callback) {
        tenantAddedCallbacks.addTo(namespace, callback);
        TenantAPI.registerOnTenantAddedCallback(namespace, callback);
    }

    public static void deregisterAllTenantAddedCallbacks() {
        // Clears every namespace that holds tenant-added callbacks, whereas the state change and
        // module-configured deregistrations clear only the namespace they are given.
        for (Namespace namespace : tenantAddedCallbacks.getNamespaces()) {
            tenantAddedCallbacks.removeAllFrom(namespace);
        }
        TenantAPI.deregisterAllTenantAddedCallbacks();
    }

    /** Also registered with the tenant REST API, which changes tenant states through its own path. */
    public static void registerTenantStateChangeCallback(Namespace namespace, IVoidCallback<TenantStateChangeCallbackData, SQLException> callback) {
        stateChangeCallbacks.addTo(namespace, callback);
        TenantAPI.registerStateChangeCallback(namespace, callback);
    }

    public static void deregisterAllTenantStateChangeCallbacks(Namespace namespace) {
        stateChangeCallbacks.removeAllFrom(namespace);
        TenantAPI.deregisterAllStateChangeCallbacks(namespace);
    }

    public static void registerOnTenantModuleConfiguredCallback(Namespace namespace, IVoidCallback<TenantModuleConfiguredCallbackData, Exception> callback) {
        // Registered only with this command, unlike the other two kinds of callback.
        moduleConfiguredCallbacks.addTo(namespace, callback);
    }

    public static void deregisterAllTenantModuleConfiguredCallbacks(Namespace namespace) {
        moduleConfiguredCallbacks.removeAllFrom(namespace);
    }

    /** The generator of the confirmation e-mails, which the tenant REST API keeps. */
    public static boolean registerTenantConfirmationEmailGenerator(ITenantConfirmationEmailGenerator emailGenerator) {
        return TenantAPI.registerTenantConfirmationEmailGenerator(emailGenerator);
    }

    public static void deregisterTenantConfirmationEmailGenerator() {
        TenantAPI.deregisterTenantConfirmationEmailGenerator();
    }

    /**
     * Null only for the context-only constructor; executeBody then does nothing.
     */
    private final Tenant tenant;
    private final TenantCacheActionInfo cacheInfo;
    private final Context commandContext;
    /**
     * Set before execution; these reach the module-configured callbacks and the confirmation
     * e-mail.
     */
    private String adminUsername;
    private String adminPassword;
    private String adminEmailAddress;
    private String[] activationCodes;
    private boolean confirmationRequired;
    /**
     * Passed unchanged to the tenant-added callbacks; null unless set.
     */
    private Map<String, String> tenantAddedCallbackOtherData;
    /**
     * Written by createTenant and read by configureTenant; false until createTenant has run.
     */
    private boolean created;
    /**
     * The stored state before the save; read only for existing tenants, so that a state change can
     * be detected.
     */
    private Integer originalState;
    private boolean trialAccount;

    /**
     * A command that only sends confirmation e-mails (sendConfirmationEmail with the tenant's
     * details); executing it stores nothing.
     */
    public TenantSaveCommand(Context context) {
        this(null, null, context);
    }

    public TenantSaveCommand(Tenant tenant, TenantCacheActionInfo cacheInfo, Context context) {
        super(context);
        this.tenant = tenant;
        // The default makes a null cache info mean an ordinary save, and lets the other methods
        // read cacheInfo.action without a null check.
        this.cacheInfo = cacheInfo == null ? new TenantCacheActionInfo(TenantCacheActionInfo.CacheAction.NOT_CACHE_WORK, null) : cacheInfo;
        this.commandContext = context;
    }

    public Tenant getTenant() {
        return tenant;
    }

    /** The confirmation e-mails are those of trial accounts. */
    public TenantSaveCommand withTrialAccount(boolean trialAccount) {
        this.trialAccount = trialAccount;
        return this;
    }

    public void setAdminUsername(String adminUsername) {
        this.adminUsername = adminUsername;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public void setAdminEmailAddress(String adminEmailAddress) {
        this.adminEmailAddress = adminEmailAddress;
    }

    public void setActivationCodes(String[] activationCodes) {
        this.activationCodes = activationCodes;
    }

    public void setConfirmationRequired(boolean confirmationRequired) {
        this.confirmationRequired = confirmationRequired;
    }

    public void setTenantAddedCallbackOtherData(Map<String, String> tenantAddedCallbackOtherData) {
        this.tenantAddedCallbackOtherData = tenantAddedCallbackOtherData;
    }

    private boolean isNewTenant() {
        // && binds before ||, so a tenant counts as new when its record is new, or whenever any
        // cache action is set, even with a null tenant. Example: an existing record saved with
        // ACTIVATING counts as new, so the creation rights are checked.
        return tenant != null && tenant.isNew() || cacheInfo.action != TenantCacheActionInfo.CacheAction.NOT_CACHE_WORK;
    }

    /** Checks the rights (and, for a new tenant, the multi-tenant license). */
    public void checkRights() throws AuthorizationException {
        authorize();
    }

    @Override
    protected void authorize() throws AuthorizationException {
        // Tenant work is refused outside the primary tenant before any right is looked at.
        if (!context.isT0()) {
            throw new AuthorizationException();
        }
        if (isNewTenant()) {
            // Creating needs both the right and the MT license. For the context-only command
            // isNewTenant is false, so the edit right applies there.
            if (!can(Rights.Right.CREATE_TENANTS) || !ManagerGlobals.isLicensed(Core.MT, context)) {
                throw new AuthorizationException();
            }
        } else if (!can(Rights.Right.EDIT_TENANT_GENERAL_PROPERTIES)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void executeBody() throws Exception {
        // The context-only command has no tenant and stores nothing.
        if (tenant == null) {
            return;
        }
        // The record is committed before configureTenant runs, so a failure in the setup callbacks
        // leaves the stored tenant in place.
        try (T0Transaction transaction = context.beginT0Transaction()) {
            createTenant(transaction);
            transaction.commit();
        }
        configureTenant();
    }

    /**
     * Stores the tenant record. A new tenant gets a GUID and, unless it is a cached tenant being
     * activated, a database on the chosen server (or the suggested one) and a database password.
     * A changed state is told to the state change callbacks.
     */
    public void createTenant(T0Transaction transaction) throws Exception {
        // Validation runs before any lookup, so invalid input fails without touching the database.
        tenant.validate();
        // Kept in a field so configureTenant, which may be called separately, knows which path to
        // take.
        created = isNewTenant();
        if (tenant.isNew()) {
            Tenant sameName = TenantPeer.getTenantByName(tenant.getName(), transaction);
            // The primary tenant's name is reserved in any letter case: a new tenant named like
            // the primary one but in upper case is refused.
            if (sameName != null || tenant.getName().equalsIgnoreCase(TenantPeer.getPrimaryTenantName())) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.tenantNameInUse"));
            }
            // A GUID given by the caller is kept; only a null or empty one is replaced.
            if (tenant.getGuid() == null || tenant.getGuid().isEmpty()) {
                tenant.setGuid(new GUIDGenerator().toString());
            }
        }
        // An INITIALIZING tenant keeps the state it was given; every other new tenant starts in
        // CREATED.
        if (created && cacheInfo.action != TenantCacheActionInfo.CacheAction.INITIALIZING) {
            tenant.setState(TenantState.CREATED);
        }
        // New tenants that are not being activated take this path. An activating tenant skips the
        // database setup and falls through to a plain save and a creation audit.
        if (created && cacheInfo.action != TenantCacheActionInfo.CacheAction.ACTIVATING) {
            TenantDatabaseServer server = chooseDatabaseServer(transaction);
            // Saved once before the database name and password are set, then saved again with
            // them.
            tenant.save(transaction);
            tenant.setDatabaseName(server, commandContext);
            tenant.generateDatabasePasswordIfNecessary(ManagerGlobals.getPrivateKey(transaction),
                    Persistence1.getDBInstance(server.getDatabaseServerType().convertToString()));
            tenant.save(transaction);
            tenant.auditCreated(transaction);
            // Returns before the state check, so a new tenant never fires the state change
            // callbacks.
            return;
        }
        if (!created) {
            // Read before the save overwrites the record, so the comparison below sees the stored
            // state.
            originalState = TenantPeer.retrieveByPK(tenant.getTenantID(), transaction).getState();
        }
        tenant.save(transaction);
        if (created) {
            tenant.auditCreated(transaction);
            return;
        }
        tenant.auditUpdated(transaction);
        // Only a real change notifies: if the stored state equals the new one, nothing is sent. A
        // callback's SQLException stops the remaining callbacks and propagates before the
        // transaction can be committed.
        if (originalState != null && !originalState.equals(tenant.getState())) {
            TenantStateChangeCallbackData data = new TenantStateChangeCallbackData(tenant,
                    context.getUserInfo() == null ? "" : context.getUserInfo().getUsername(), transaction);
            for (IVoidCallback<TenantStateChangeCallbackData, SQLException> callback : stateChangeCallbacks.getAll()) {
                callback.performVoidCallback(data);
            }
        }
    }

    private TenantDatabaseServer chooseDatabaseServer(T0Transaction transaction) throws SQLException {
        // A null ID picks the suggested server, 0 picks the default server, and any other value
        // picks that server's record.
        Integer serverID = tenant.getDatabaseServerID();
        if (serverID == null) {
            return Tenants.getSuggestedTenantDatabaseServer();
        }
        if (serverID.intValue() == 0) {
            return Core.getDefaultTenantDatabaseServer();
        }
        return TenantDatabaseServerPeer.retrieveByPK(serverID, transaction);
    }

    /**
     * Sets a new tenant up through the module-configured callbacks, records its creation, tells
     * the tenant-added callbacks and sends the confirmation e-mail when it is asked for. For a
     * changed tenant only the tenant list is read again.
     */
    public void configureTenant() throws Exception {
        // Without a creation, only the tenant list is reloaded (with false) and no callback runs;
        // this is also the result if createTenant was never called.
        if (!created) {
            Tenants.reloadAndRebalanceIfNeeded(false);
            return;
        }
        // The same tenant info goes to both kinds of callback.
        TenantInfo tenantInfo = tenant.getTenantInfo();
        TenantModuleConfiguredCallbackData data = new TenantModuleConfiguredCallbackData(commandContext, tenantInfo, adminUsername,
                adminPassword, adminEmailAddress, activationCodes, confirmationRequired, cacheInfo);
        // Callbacks run in turn. An exception stops the rest and also skips the history, the
        // tenant-added callbacks and the e-mail, although under execute() the tenant record is
        // already committed.
        for (IVoidCallback<TenantModuleConfiguredCallbackData, Exception> callback : moduleConfiguredCallbacks.getAll()) {
            callback.performVoidCallback(data);
        }

        TenantHistory history = null;
        // Tenants being initialized for the cache get no history, so the tenant-added callbacks
        // receive a null history.
        if (cacheInfo.action != TenantCacheActionInfo.CacheAction.INITIALIZING) {
            // A transaction of its own, committed before the tenant-added callbacks run.
            try (T0Transaction transaction = context.beginT0Transaction()) {
                history = new TenantHistory();
                history.setTenantID(tenant.getTenantID());
                history.setType(TenantOperationType.CREATE);
                history.setTime(new Date());
                history.setDescription("Created by " + (context.getUserInfo() == null ? "" : context.getUserInfo().getUsername()));
                history.save(transaction);
                transaction.commit();
            }
        }
        TenantAddedCallbackData addedData = new TenantAddedCallbackData(tenantInfo, history, tenantAddedCallbackOtherData);
        for (IVoidCallback<TenantAddedCallbackData, Exception> callback : tenantAddedCallbacks.getAll()) {
            callback.performVoidCallback(addedData);
        }
        // Needs both the flag and a non-empty address; with the flag set and a null address,
        // nothing is sent.
        if (confirmationRequired && adminEmailAddress != null && !adminEmailAddress.isEmpty()) {
            sendConfirmationEmail();
        }
        Tenants.reloadAndRebalanceIfNeeded(true);
    }

    /** Sends the new tenant's administrator the e-mail that confirms the account. */
    public void sendConfirmationEmail() {
        // Stays empty if the setting cannot be read.
        String from = "";
        try (TNConnection connection = context.beginConnection()) {
            from = Settings.loadSystemSetting(SystemSettingEditable.smtpFromEmail, connection).getValueAsString();
        } catch (SQLException e) {
            // Sent without a sender of our own; the mail server's applies.
        }
        // Reads the command's tenant, so it needs a command built with a tenant; the null base URL
        // means the configured address.
        new TenantAPI().sendConfirmationEmail(tenant.getName(), adminUsername, adminEmailAddress, from, null, tenant.getGuid(), trialAccount,
                commandContext);
    }

    /**
     * Sends an administrator of a tenant the e-mail that confirms the account.
     *
     * @param baseURL the manager's address in the links, or null for the configured one
     */
    public void sendConfirmationEmail(String tenantName, String username, String emailAddress, String fromEmailAddress, String baseURL,
            String tenantGUID) {
        // Takes every detail as an argument and never reads the tenant field, so the context-only
        // command can use it; only trialAccount and the context come from the command.
        new TenantAPI().sendConfirmationEmail(tenantName, username, emailAddress, fromEmailAddress, baseURL, tenantGUID, trialAccount,
                commandContext);
    }
}
