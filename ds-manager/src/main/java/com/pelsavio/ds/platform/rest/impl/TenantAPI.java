/*
 * Serves the tenant management API: listing, reading, creating, confirming, updating and deleting
 * tenants in the primary (T0) database. Each public entry point that takes a session ID first
 * authenticates it against a multi-tenant right, then hands off to an overload taking an
 * already-built context. Creation commits the tenant row, then configures the tenant through the
 * plugin manager, records history, runs registered tenant-added callbacks, seeds tenant settings
 * and may send confirmation and password emails. Static state shared by every instance holds the
 * tenant-added and state-change callbacks, grouped by namespace, and a single slot for a custom
 * confirmation email generator.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.email.SMTPMailer;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.PasswordUtilities;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.TenantCacheActionInfo;
import com.dranotix.manager.core.TenantCacheFacade;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.command.Command;
import com.dranotix.manager.core.command.TenantDeleteCommand;
import com.dranotix.manager.core.command.TenantSaveCommand;
import com.dranotix.manager.core.db.Email;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.TenantDatabaseServer;
import com.dranotix.manager.core.db.TenantDatabaseServerPeer;
import com.dranotix.manager.core.db.TenantHistory;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.EmailJob;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRegistries;
import com.dranotix.manager.core.util.EmailUtilities;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.webclient.scheduler.jobschedulers.TenantInitializationJobScheduler;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.Stats;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ITenantConfirmationEmailGenerator;
import com.pelsavio.ds.platform.objects.mt.MTDatabaseCreateException;
import com.pelsavio.ds.platform.objects.mt.MTException;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantDatabaseState;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.TenantOperationType;
import com.pelsavio.ds.platform.objects.mt.TenantState;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.plugin.PluginManager;
import com.pelsavio.ds.platform.rest.BadRequestException;
import com.pelsavio.ds.platform.rest.MultiTenantNotLicensedException;
import com.pelsavio.ds.platform.rest.NotFoundException;
import com.pelsavio.ds.platform.rest.ServiceUnavailableException;
import com.pelsavio.ds.platform.rest.TenantExistsException;
import com.pelsavio.ds.platform.rest.TenantNotFoundException;
import com.pelsavio.ds.platform.rest.api.ITenantAPI;
import com.pelsavio.ds.platform.rest.object.tenant.CreateTenantRequest;
import com.pelsavio.ds.platform.rest.object.tenant.CreateTenantResponse;
import com.pelsavio.ds.platform.rest.object.tenant.DeleteTenantResponse;
import com.pelsavio.ds.platform.rest.object.tenant.TenantElement;
import com.pelsavio.ds.platform.rest.object.tenant.TenantListing;
import com.pelsavio.ds.platform.rest.object.tenant.UpdateTenantRequest;
import com.pelsavio.ds.platform.rest.object.tenant.UpdateTenantResponse;
import com.pelsavio.ds.platform.rest.utils.MultiTenantHelper;
import com.pelsavio.ds.utils.io.SanitizeStringUtils;

import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tenant API
 *
 */
@Deprecated
public class TenantAPI extends AuthorizedAPI implements ITenantAPI {
    private static final Log log = LogFactory.getLog(TenantAPI.class);

    /**
     * Single process-wide slot; when it is null, sendConfirmationEmail builds a
     * DefaultTenantConfirmationEmailGenerator for each email. It is set by
     * registerTenantConfirmationEmailGenerator and cleared by
     * deregisterTenantConfirmationEmailGenerator.
     */
    private static ITenantConfirmationEmailGenerator tenantConfirmationEmailGenerator;

    /**
     * Callbacks run by the main addTenant overload after the tenant row is committed and plugin
     * configuration succeeds. They are grouped by namespace so one namespace can be cleared, but
     * addTenant runs every namespace's callbacks through getAll().
     */
    private static final ThingsByNamespace<IVoidCallback<TenantSaveCommand.TenantAddedCallbackData, Exception>> onTenantAddedCallbacks
        = new ThingsByNamespace<IVoidCallback<TenantSaveCommand.TenantAddedCallbackData, Exception>>();

    /**
     * Callbacks run by updateTenant whenever the request carries a state, before the tenant is
     * saved. They receive the open T0 transaction, so their database work commits or rolls back
     * together with the update.
     */
    private static final ThingsByNamespace<IVoidCallback<TenantSaveCommand.TenantStateChangeCallbackData, SQLException>> registeredTenantStateChangeCallbacks
        = new ThingsByNamespace<IVoidCallback<TenantSaveCommand.TenantStateChangeCallbackData, SQLException>>();

    /**
     * Register a callback to be called when a tenant is added.
     * @ns Namespace to register for. Callbacks are deregistered by namespace.
     * @callback Prototype of the callback.
     */
    public static void registerOnTenantAddedCallback(
        Namespace ns,
        IVoidCallback<TenantSaveCommand.TenantAddedCallbackData, Exception> callback)
    {
        // Nothing prevents adding the same callback twice; what addTo does with a duplicate
        // decides whether it then runs twice per added tenant.
        onTenantAddedCallbacks.addTo(ns, callback);
    }

    /**
     * A registered callback runs only for updates whose TenantElement has a non-empty state. It
     * runs after the state is set on the tenant and before tenant.save.
     */
    public static void registerStateChangeCallback(
        Namespace namespace,
        IVoidCallback<TenantSaveCommand.TenantStateChangeCallbackData, SQLException> changeCallback)
    {
        registeredTenantStateChangeCallbacks.addTo(namespace, changeCallback);
    }

    /**
     * Unlike deregisterAllStateChangeCallbacks, this takes no namespace and clears the callbacks
     * of every namespace currently known to the registry.
     */
    public static void deregisterAllTenantAddedCallbacks() {
        for (Namespace ns : onTenantAddedCallbacks.getNamespaces()) {
            onTenantAddedCallbacks.removeAllFrom(ns);
        }
    }

    /**
     * Only the given namespace's state-change callbacks are removed; callbacks from other
     * namespaces keep running in updateTenant.
     */
    public static void deregisterAllStateChangeCallbacks(Namespace namespace) {
        registeredTenantStateChangeCallbacks.removeAllFrom(namespace);
    }

    /**
     * The first registration wins. A later attempt leaves the current generator in place, logs a
     * warning whose throwaway Exception records the caller's stack trace, and returns false. To
     * replace a generator, call deregisterTenantConfirmationEmailGenerator first.
     */
    public static boolean registerTenantConfirmationEmailGenerator(ITenantConfirmationEmailGenerator emailGenerator) {
        if (tenantConfirmationEmailGenerator == null) {
            tenantConfirmationEmailGenerator = emailGenerator;
            return true;
        } else {
            log.warn("Attempt to overwrite existing tenant confirmation email generator", new Exception());
        }
        return false;
    }

    /**
     * After this, sendConfirmationEmail falls back to the default generator, and the next
     * registerTenantConfirmationEmailGenerator call succeeds.
     */
    public static void deregisterTenantConfirmationEmailGenerator() {
        tenantConfirmationEmailGenerator = null;
    }

    /**
     * Values handed to a confirmation email generator. The fields are private, set only in the
     * constructor and exposed only through getters. The default generator reads everything except
     * trialAccount.
     */
    public static class TenantConfirmationEmailParameters {
        private Locale locale;
        private String baseUrl;
        private String tenantName;
        private String adminAcct;
        private String GUID;
        private boolean trialAccount;
        
        /**
         * Stores each argument as given; the gUID argument lands in the GUID field, which getGUID
         * returns.
         */
        public TenantConfirmationEmailParameters(Locale locale, String baseUrl, String tenantName, String adminAcct, String gUID,
            boolean trialAccount)
        {
            super();
            this.locale = locale;
            this.baseUrl = baseUrl;
            this.tenantName = tenantName;
            this.adminAcct = adminAcct;
            GUID = gUID;
            this.trialAccount = trialAccount;
        }
        
        public Locale getLocale() {
            return locale;
        }
        public String getBaseUrl() {
            return baseUrl;
        }
        public String getTenantName() {
            return tenantName;
        }
        public String getAdminAcct() {
            return adminAcct;
        }
        public String getGUID() {
            return GUID;
        }
        public boolean isTrialAccount() {
            return trialAccount;
        }
    }

    /**
     * Generate password email after a new tenant created
     *
     * @param tenantName
     * @param adminAcct
     * @param adminPassword
     * @param adminEmail
     * @param fromEmailAddress
     * @param baseURL
     * @param context
     */
    public void sendPasswordByEmail(
        String tenantName,
        String adminAcct,
        String adminPassword,
        String adminEmail,
        String fromEmailAddress,
        String baseURL,
        UserContext context)
    {
        // A null base URL falls back to the manager URL prefix. The sign-in link below appends
        // "/SignIn.screen?" directly to this value.
        if (baseURL == null) {
            baseURL = ManagerGlobals.getUrlPrefix();
        }

        // The tenant connection is used for each email's default retry count and for sending.
        // Try-with-resources closes it after both emails or after the first failure.
        try (TNConnection connection = context.beginConnection()) {
            final ResourceManager rm = ManagerGlobals.getCoreRM(context.getLocale());

            // password
            Email passwordEmail = new Email();
            passwordEmail.setDefaultRetryCount(connection);
            passwordEmail.setEmailFrom(fromEmailAddress);
            passwordEmail.setEmailTo(adminEmail);
            passwordEmail.setSubject(rm.getString("tenantCreationWizard.email.password.subject"));
            StringBuilder passwordMessageText = new StringBuilder();
            // The body holds a welcome line, then the resource label followed by the plaintext
            // admin password, each followed by a blank line.
            passwordMessageText.append(rm.getString("tenantCreationWizard.email.welcomePassword") + "\n\n");
            passwordMessageText.append(rm.getString("tenantCreationWizard.admin.password") + " " + adminPassword + "\n\n");
            passwordEmail.setMessage(passwordMessageText.toString());
            // try to send it
            sendEmail(passwordEmail, connection);

            // login information
            Email loginEmail = new Email();
            loginEmail.setDefaultRetryCount(connection);
            loginEmail.setEmailFrom(fromEmailAddress);
            loginEmail.setEmailTo(adminEmail);
            loginEmail.setSubject(rm.getString("tenantCreationWizard.email.login.subject"));
            StringBuilder loginMessageText = new StringBuilder();
            loginMessageText.append(rm.getString("tenantCreationWizard.email.welcomeAccount") + "\n\n");
            loginMessageText.append(rm.getString("tenantCreationWizard.name") + " " + tenantName + "\n");
            loginMessageText.append(rm.getString("tenantCreationWizard.admin.name") + " " + adminAcct + "\n\n");
            loginMessageText.append(rm.getString("tenantCreationWizard.email.consoleAccess") + "\n");
            // Tenant name and account are URL-encoded as UTF-8 so that spaces, "&" or "=" in them
            // cannot split or corrupt the query. For example, tenant "Blue Team" and account
            // "admin" give "tenantAccount=Blue+Team&username=admin".
            final StringBuilder pathSegment = new StringBuilder()
                .append("tenantAccount")
                .append("=")
                .append(URLEncoder.encode(tenantName, "UTF-8"))
                .append("&")
                .append("username")
                .append("=")
                .append(URLEncoder.encode(adminAcct, "UTF-8"))
                .append("\n\n");
            // With prefix P, the console link reads
            // P/SignIn.screen?tenantAccount=...&username=..., followed by two newlines from
            // pathSegment.
            loginMessageText.append(baseURL + "/SignIn.screen?" + pathSegment.toString());
            loginEmail.setMessage(loginMessageText.toString());
            // try to send it
            sendEmail(loginEmail, connection);
        } catch (Exception e) {
            // Any failure while building or sending either email ends up here. If the password
            // email fails, the login email is never attempted. The error is only logged, so
            // addTenant still returns its response.
            log.error(SanitizeStringUtils.sanitizeEmailAddressForLog(
                    "Can not send email to " + adminEmail + " on Tenant [" + tenantName + "]."));
        }
    }

    /**
     * Builds the subject and body from core resources in the parameters' locale. It sets no
     * sender, recipient or retry count, because sendConfirmationEmail sets those after generation.
     * The activation link is baseUrl/SignIn.screen?confirmation=<GUID>, where the GUID is the new
     * tenant's GUID passed from addTenant. confirmTenant looks tenants up by that same GUID.
     */
    static class DefaultTenantConfirmationEmailGenerator implements ITenantConfirmationEmailGenerator {
        @Override
        public Email generateConfirmationEmail(TenantConfirmationEmailParameters parameters) {
            Email confirmEmail = new Email();
            final ResourceManager rm = ManagerGlobals.getCoreRM(parameters.getLocale());
            confirmEmail.setSubject(rm.getString("tenantCreationWizard.email.confirm.subject"));
            StringBuilder confirmMessageText = new StringBuilder();
            confirmMessageText.append(rm.getString("tenantCreationWizard.email.welcomeConfirmation") + "\n\n");
            confirmMessageText.append(rm.getString("tenantCreationWizard.name") + " " + parameters.getTenantName() + "\n");
            confirmMessageText.append(rm.getString("tenantCreationWizard.admin.name") + " " + parameters.getAdminAcct() + "\n\n");
            confirmMessageText.append(rm.getString("tenantCreationWizard.email.confirm.activate") + "\n");
            final StringBuilder pathSegment = new StringBuilder()
                .append("confirmation")
                .append("=")
                .append(parameters.getGUID());
            confirmMessageText.append(parameters.getBaseUrl() + "/SignIn.screen?" + pathSegment.toString());
            confirmEmail.setMessage(confirmMessageText.toString());
            return confirmEmail;
        }

        /**
         * Always true, so with the default generator a confirmation email is always attempted.
         */
        @Override
        public boolean shouldSendEmail() {
            return true;
        }

    }

    /**
     * Generates a confirmation email for the admin account
     * @param tenantName
     * @param adminAcct
     * @param adminEmail
     * @param fromEmailAddress
     * @param baseURL
     * @param GUID
     * @param isTrialAccount
     * @param context
     */
    public void sendConfirmationEmail(
        String tenantName,
        String adminAcct,
        String adminEmail,
        String fromEmailAddress,
        String baseURL,
        String GUID,
        boolean isTrialAccount,
        Context context)
    {
        // Same fallback as sendPasswordByEmail: a null base URL becomes the manager URL prefix.
        if (baseURL == null) {
            baseURL = ManagerGlobals.getUrlPrefix();
        }
        try (TNConnection connection = context.beginConnection()) {
            // fall back to the default generator when none is registered
            ITenantConfirmationEmailGenerator generator = tenantConfirmationEmailGenerator;
            if (generator == null) {
                generator = new DefaultTenantConfirmationEmailGenerator();
            }
            // A registered generator can veto sending. In that case no email is built or sent, and
            // only a debug message is written.
            if (generator.shouldSendEmail()) {
                TenantConfirmationEmailParameters emailParameters = new TenantConfirmationEmailParameters(
                        context.getLocale(), baseURL, tenantName, adminAcct, GUID, isTrialAccount);
                Email confirmEmail = generator.generateConfirmationEmail(emailParameters);
                // Retry count, sender and recipient are set after generation, so these values
                // replace any the generator may have put on the Email.
                confirmEmail.setDefaultRetryCount(connection);
                confirmEmail.setEmailFrom(fromEmailAddress);
                confirmEmail.setEmailTo(adminEmail);
                sendEmail(confirmEmail, connection);
            } else {
                log.debug("ITenantConfirmationEmailGenerator said not to send the "
                        + "confirmation email, so we won't.");
            }
        } catch (Exception e) {
            // Unlike sendPasswordByEmail, this logs the exception itself. Neither method rethrows,
            // so email problems never fail tenant creation.
            log.error(SanitizeStringUtils.sanitizeEmailAddressForLog(
                    "Cannot send email to " + adminEmail + " for tenant [" + tenantName + "]."), e);
        }
    }

    /**
     * Sends generated email
     *
     * @param email
     */
    private void sendEmail(Email email, TNConnection connection) throws Exception  {
        // A failure to obtain a mailer is only logged. The email is still passed to
        // EmailJob.sendEmail with smtpMailer left null. When that call returns false, the email
        // job scheduler is poked for the connection's tenant so the job can retry later.
        // Exceptions thrown by EmailJob.sendEmail propagate to the caller, which logs them.
        SMTPMailer smtpMailer = null;
        try {
            smtpMailer = EmailUtilities.getConfiguredSMTPMailer(connection.getContext());
        } catch (Exception e) {
            log.warn("Could not get an SMTP mailer to send confirmation email; email sending will be retried", e);
        }
        if (!EmailJob.sendEmail(email, smtpMailer, connection)) {
            // poke email job scheduler, job will retry sending later
            Scheduler.poke(JobScheduler.Type.EMAIL, null, connection.getTenantInfo());
        }
    }

    /**
     * For support of the new REST API.
     *
     * @param sID
     *            Session id
     *
     * @return A list of all tenants
     */
    @Override
    public TenantListing listAllTenants(String sID) throws Exception {
        // The session must carry the multi-tenant VIEW_TENANTS right; the listing then uses the
        // authenticated context.
        UserContext context = MultiTenantHelper.authenticateUserWithMTRight(sID, Rights.Right.VIEW_TENANTS);
        return listAllTenants(context);
    }

    /**
     * An empty Criteria selects every tenant row. An empty table gives an empty TenantListing
     * rather than an error.
     */
    public TenantListing listAllTenants(UserContext context) throws SQLException {
        List<TenantElement> result = new ArrayList<>();

        try (T0Connection t0Connection = context.beginT0Connection()) {
            List<Tenant> tenants = TenantPeer.doSelect(new Criteria(), t0Connection);

            // Summary fields are filled for the window from 24 hours ago to now. The constant
            // 64783 is passed through unchanged, as in getTenant, getTenantById and
            // getTenantsByState.
            TenantPeer.populateSummaryFields(tenants, DateUtilities.get24HoursAgo(), DateUtilities.getNow(), 64783,
                t0Connection);

            for (final Tenant tenant: tenants) {
                result.add(getTenantElement(tenant));
            }
        } catch (SQLException e) {
            // The SQLException is wrapped in one with a localized "unable to load" message,
            // keeping the original as the cause, then logged and rethrown.
            SQLException retExp =
                new SQLException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_LOAD.getString(context.getLocale()), e);
            log.error(retExp);
            throw retExp;
        }

        return new TenantListing(result);
    }

    /**
     * Handling activation link which is same as sign in a tenant
     */
    public void confirmTenant(String GUID, String username, String tenantName, UserContext context,
        AdvancedHttpServletRequest request) {
        // The select locks only tenants whose GUID matches and whose state is still
        // CONFIRMATION_REQUIRED. Following the link again after activation therefore finds no row
        // and ends in NotFoundException.
        try (T0Transaction t0Transaction = context.beginT0Transaction()) {
            List<Tenant> tenantsFromDB = TenantPeer.doSelectForUpdate(
                new Criteria(Tenant.GUID.eq(GUID).and(Tenant.STATE.eq(TenantState.CONFIRMATION_REQUIRED.getStateCode()))),
                t0Transaction);
            // Only the first matching row is activated, even if more than one row matched.
            if(tenantsFromDB.size() > 0){
                Tenant tenantFromDB = tenantsFromDB.get(0);
                // The stored, non-empty tenant name replaces the caller's name. The replaced name
                // is used only by the failure logging in the catch block below.
                if (tenantFromDB.getName() != null && !tenantFromDB.getName().equals("")) {
                    tenantName = tenantFromDB.getName();
                }

                //Change the state of the tenant from CONFIRMATION_REQUIRED to ACTIVE
                tenantFromDB.setState(TenantState.ACTIVE);
                tenantFromDB.save(t0Transaction);

                //When tenant's state changes, a Tenant History record needs to be created
                TenantHistory tenantHistory = new TenantHistory();
                tenantHistory.setTenantID(tenantFromDB.getTenantID());
                tenantHistory.setType(TenantOperationType.ACTIVATE);
                tenantHistory.setTime(new Date());
                tenantHistory.setDescription("Activated by " + username);
                tenantHistory.save(t0Transaction);
                
                // The commit must happen before the reload so that the reloaded tenant list sees
                // the tenant as ACTIVE.
                context.commit(t0Transaction);
                Tenants.reloadAndRebalanceIfNeeded(true);
            } else {
                throw new NotFoundException("Unable to find the Confirmation Required Account which GUID is " + GUID);
            }
        } catch (NotFoundException ex) {
            // NotFoundException is rethrown unchanged, before the generic catch, so an unknown or
            // already-used GUID is not recorded as a failed authentication.
            throw ex;
        } catch (Exception ex) {
            // Any other failure is recorded as an authentication-failed event under the T0 system
            // context. If that context cannot be obtained, the caller's context is used instead. A
            // BadRequestException naming the GUID is then thrown. By the time this block runs,
            // try-with-resources has already closed the transaction.
            Context t0SystemContext = null;
            try {
                t0SystemContext = Tenants.getT0SystemContext();
            } catch (SQLException e1) {
                t0SystemContext = context;
                log.info("Could not get T0 context, logging in Tenant's context", e1);
            }
            // With an HTTP request, the event description includes the remote host. Without one,
            // the description carries only the tenant name.
            if (request != null) {
                logFailedAuthentication(new Resource(CoreNamespace.CNS,
                        "all.systemEvents.descriptions.authentication.confirmationRequiredActivatedFailWithIP",
                        new Object[] { tenantName, request.getRemoteHost() }), t0SystemContext);
            } else {
                logFailedAuthentication(new Resource(CoreNamespace.CNS,
                        "all.systemEvents.descriptions.authentication.confirmationRequiredActivatedFailWithoutIP",
                        new Object[] { tenantName }), t0SystemContext);
            }
            throw new BadRequestException("Unable to activate Confirmation Required Account with GUID " + GUID);
        }
    }

    /**
     * Add a new tenant.
     *
     * @param createTenantRequest
     * @param expireDate the expire date of license.
     * @return the tenantID of the newly created tenant
     * @throws Exception
     */
    public CreateTenantResponse addTenant(CreateTenantRequest createTenantRequest, Date expireDate,
        UserContext context) throws Exception {
        // The request, its create options and its tenant element must all be present; otherwise an
        // invalid-arguments BadRequestException is thrown before anything is read.
        if (createTenantRequest == null || createTenantRequest.getCreateOptions() == null
            || createTenantRequest.getTenantElement() == null)
        {
            throw BadRequestException.createRestAPIInvalidArgumentsException();
        }

        // check if the license is expired
        final Date now = new Date();
        // compareTo is positive only when now is strictly after expireDate. A license expiring at
        // exactly this instant still passes.
        if (now.compareTo(expireDate) > 0) {
            throw BadRequestException.createRestAPIMultiTenantLicenseExpiredException();
        }
        String adminPasswordToUse = null;
        String fromEmailAddress = "";
        // When a master password is to be generated, the SMTP sender address is loaded and SMTP is
        // validated first, so a request without working email fails before any tenant is written.
        // Errors while loading the setting are logged and rethrown unchanged.
        if (createTenantRequest.getCreateOptions().hasGenerateMasterPassword()) {
            try (TNConnection connection = context.beginConnection()) {
                // get SMTP setting and check it
                fromEmailAddress = Settings.loadSystemSetting(SystemSettingEditable.smtpFromEmail, connection).getValueAsString();
            } catch (Exception ex) {
                log.error("Unable to load SMTP setting.", ex);
                throw ex;
            }
            validateSmtpSettings(fromEmailAddress, context);
            // MAX_ADMIN_PASSWORD_LENGTH (12) is passed to the generator here; it is not the limit
            // that validateAdminPass enforces.
            adminPasswordToUse = PasswordUtilities.generatePassword(MAX_ADMIN_PASSWORD_LENGTH);
        } else {
            if (Globals.get().isDeveloperMode() && 
                "admin".equals(createTenantRequest.getCreateOptions().getAdminAccount())) {
                // the developer mode admin account skips password validation
            } else {
                // we validate the password if generateMasterPassword = false
                this.validateAdminPass(createTenantRequest.getCreateOptions().getAdminAccount(),
                        createTenantRequest.getCreateOptions().getAdminPassword(), context);
            }
            // A caller-supplied password is forwarded as given, after validation unless the
            // developer-mode "admin" exception applies.
            adminPasswordToUse = createTenantRequest.getCreateOptions().getAdminPassword();
        }

        // Every request through this path is treated as a trial account. The flag reaches only
        // TenantConfirmationEmailParameters, via sendConfirmationEmail.
        boolean isTrialAccount = true;
        // The request's confirmation and cache-bypass options, together with the manager URL
        // prefix, go to the cache-aware overload. That overload picks a cached or fresh tenant.
        CreateTenantResponse result = addTenant(createTenantRequest.getTenantElement(),
            createTenantRequest.getCreateOptions().getAdminAccount(), adminPasswordToUse,
            createTenantRequest.getCreateOptions().getAdminEmail(),
            createTenantRequest.getCreateOptions().getActivationCodes(),
            context, createTenantRequest.getCreateOptions().isConfirmationRequired(), isTrialAccount,
            createTenantRequest.getCreateOptions().isBypassTenantCache(), ManagerGlobals.getUrlPrefix());

        // The password emails are sent only after addTenant returns, so a failed creation throws
        // before any password is mailed. If confirmation is also required, the confirmation email
        // (sent inside addTenant) goes out before these two emails.
        if (createTenantRequest.getCreateOptions().hasGenerateMasterPassword()) {
            String baseURL = ManagerGlobals.getUrlPrefix();
            sendPasswordByEmail(createTenantRequest.getTenantElement().getName(),
                createTenantRequest.getCreateOptions().getAdminAccount(), adminPasswordToUse,
                createTenantRequest.getCreateOptions().getAdminEmail(), fromEmailAddress, baseURL, context);
        }
        return result;
    }

    /**
     * For support of the new REST API.
     *
     * @param createTenantRequest
     * @return the tenantID of the newly created tenant
     * @throws Exception
     */
    @Override
    public CreateTenantResponse addTenant(CreateTenantRequest createTenantRequest)
        throws Exception
    {
        // The null check comes before authentication because the session ID is read from the
        // request itself.
        if (createTenantRequest == null) {
            throw BadRequestException.createRestAPIInvalidArgumentsException();
        }

        UserContext context = MultiTenantHelper.authenticateUserWithMTRight(createTenantRequest.getSessionId(),
            Rights.Right.CREATE_TENANTS);
        // The caller needs CREATE_TENANTS. The expiry date comes from the multi-tenant license
        // code, and the date check happens in the overload.
        return addTenant(createTenantRequest, ManagerGlobals.getExpireDate(Core.MT.getLicenseCode(), context), context);
    }

    /**
     * Upper bound enforced by validateAdminPass on caller-supplied passwords; for example, a
     * 129-character password is rejected with 128 in the message.
     */
    private static final int HIGHEST_MAX_ADMIN_PASSWORD_LENGTH = 128;
    /**
     * Passed to PasswordUtilities.generatePassword when a master password is generated; validation
     * never checks against it.
     */
    private static final int MAX_ADMIN_PASSWORD_LENGTH = 12;

    /**
     * @param adminName
     * @param adminPass
     * @throws BadRequestException
     */
    private void validateAdminPass(String adminName, String adminPass, Context context)
            throws BadRequestException {
        // These defaults apply to any rule that fails to load. Settings load in order, so if the
        // third lookup throws, minimum length and the mix rule keep their loaded values while the
        // case, special and not-same rules stay false.
        int passwordMinimumLength = 0;
        boolean passwordRequireMix = false;
        boolean passwordRequireCase = false;
        boolean passwordRequireSpecial = false;
        boolean passwordRequireNotSameAsUser = false;

        // first we retrieve the properties from the database
        try (TNConnection connection = context.beginConnection()) {
            passwordMinimumLength = Settings.loadSystemSetting (
                SystemSettingEditable.administratorPasswordMinimumLength, connection).getValueAsInt();

            passwordRequireMix = Settings.loadSystemSetting (
                SystemSettingEditable.administratorPasswordRequireMix, connection).getValueAsBoolean();

            passwordRequireCase = Settings.loadSystemSetting (
                SystemSettingEditable.administratorPasswordRequireCase, connection).getValueAsBoolean();

            passwordRequireSpecial = Settings.loadSystemSetting (
                SystemSettingEditable.administratorPasswordRequireSpecial, connection).getValueAsBoolean();

            passwordRequireNotSameAsUser = Settings.loadSystemSetting (
                SystemSettingEditable.administratorPasswordRequireNotSameAsUser, connection).getValueAsBoolean();
        } catch (Exception ex) {
            log.error("Unable to load password rule: ", ex);
        }

        // now validate the password against the maximum length and the loaded rules
        if (adminPass == null || adminPass.trim().length() == 0) {
            throw new BadRequestException(PlatformResources.PASSWORD_ERROR_CANNOT_BE_BLANK.getString(context));
        }

        // A password with leading or trailing whitespace is rejected rather than trimmed; for
        // example, " Secret9" fails here even though it is not blank.
        if (!adminPass.trim().equals(adminPass)) {
            throw new BadRequestException(PlatformResources.PASSWORD_ERROR_TRIM.getString(context));
        }

        // The length is String.length, counted in UTF-16 units. With a loaded minimum of 8,
        // "abc123" (6) fails and the message is formatted with 8.
        if (adminPass.length() < passwordMinimumLength) {
            throw new BadRequestException(PlatformResources.PASSWORD_ERROR_NOT_LONG_ENOUGH.
                format(context, new Object[] {passwordMinimumLength}));
        }

        if (adminPass.length() > HIGHEST_MAX_ADMIN_PASSWORD_LENGTH) {
            throw new BadRequestException(PlatformResources.PASSWORD_ERROR_TOO_LONG.
                format(context, new Object[] {HIGHEST_MAX_ADMIN_PASSWORD_LENGTH}));
        }

        // The mix rule needs at least one letter and at least one digit. Either one missing
        // produces the same REQUIRE_MIX message.
        if (passwordRequireMix) {
            // must have at least one alpha character
            if (!ValidationUtilities.stringContainsAlphaCharacters(adminPass)) {
                throw new BadRequestException(PlatformResources.PASSWORD_ERROR_REQUIRE_MIX.getString(context));
            }

            // must have at least one numeric character
            if (!ValidationUtilities.stringContainsNumericCharacters(adminPass)) {
                throw new BadRequestException(PlatformResources.PASSWORD_ERROR_REQUIRE_MIX.getString(context));
            }
        }

        // The case rule needs at least one uppercase and one lowercase letter, both reported with
        // the same REQUIRE_CASE message.
        if (passwordRequireCase) {
            // must have at least one uppercase letter
            if (!ValidationUtilities.stringContainsUpperCharacters(adminPass)) {
                throw new BadRequestException(PlatformResources.PASSWORD_ERROR_REQUIRE_CASE.getString(context));
            }

            // must have at least one lowercase letter
            if (!ValidationUtilities.stringContainsLowerCharacters(adminPass)) {
                throw new BadRequestException(PlatformResources.PASSWORD_ERROR_REQUIRE_CASE.getString(context));
            }
        }

        if (passwordRequireSpecial) {
            // must have at least one special character
            if (!ValidationUtilities.stringContainsSpecialCharacters(adminPass)) {
                throw new BadRequestException(PlatformResources.PASSWORD_ERROR_REQUIRE_SPECIAL.getString(context));
            }
        }

        // ValidationUtilities decides whether the password equals the admin name or its reverse;
        // either match is rejected.
        if (passwordRequireNotSameAsUser) {
            // must not be identical to the login name or reverse
            if (!ValidationUtilities.isPasswordNotSameAsUsernameOrReverse(adminName, adminPass)) {
                throw new BadRequestException(PlatformResources.PASSWORD_ERROR_REQUIRE_NOT_SAME_AS_USER.getString(context));
            }
        }
    }

    /**
     * Validate SMTP settings
     * @param fromEmailAddress
     * @param context The related Context
     * @throws BadRequestException
     */
    private void validateSmtpSettings(String fromEmailAddress, Context context)
            throws BadRequestException {
        // The ServiceUnavailableException thrown for a null mailer is inside this try, so the
        // catch below replaces it. Both a missing mailer and a lookup failure surface as the
        // localized ERROR_NO_SMTP_CONNECT message.
        try {
            SMTPMailer mailer = EmailUtilities.getConfiguredSMTPMailer(context);

            if (mailer == null) {
                throw new ServiceUnavailableException("Email settings not configured");
            }
        } catch (Exception ex) {
            final String errorString =
                PlatformResources.ERROR_NO_SMTP_CONNECT.getString(context);
            throw new ServiceUnavailableException(errorString);
        }
        // The sender address is checked only after the mailer check passes. It must not be null,
        // because equals is called on it.
        if (fromEmailAddress.equals("")) {
            final String errorString =
                PlatformResources.ERROR_NO_SMTP_SETTING.getString(context);
            throw new ServiceUnavailableException(errorString);
        }
    }


    /**
     * Add a new tenant.
     *
     * @param tenantElement
     * @param adminPass (plaintext)
     * @param context
     * @return the tenantID of the newly created tenant
     * @throws NoSuchAlgorithmException
     * @throws MTException
     * @throws SQLException
     */
    public CreateTenantResponse addTenant(final TenantElement tenantElement,
        String adminAcct, String adminPass,  String adminEmail, String[] activationCodes, Context context
        , boolean confirmationRequired, boolean isTrialAccount, boolean bypassTenantCache, String baseURL)
        throws NoSuchAlgorithmException, MTException,  SQLException
    {
        // Convenience overload with no extra data for the tenant-added callbacks.
        return addTenant(tenantElement, adminAcct, adminPass, adminEmail, activationCodes, context,
            confirmationRequired, isTrialAccount, bypassTenantCache, baseURL, null);
    }

    /**
     * Add a new tenant.
     *
     * @param tenantElement
     * @param adminPass (plaintext)
     * @param context
     * @param tenantAddedCallbackOtherData - data to pass via TenantAddedCallbackData when calling TENANT_ADDED hooks. Can be null
     * @return the tenantID of the newly created tenant
     * @throws NoSuchAlgorithmException
     * @throws MTException
     * @throws SQLException
     */
    public CreateTenantResponse addTenant(final TenantElement tenantElement,
        String adminAcct, String adminPass,  String adminEmail, String[] activationCodes, Context context
        , boolean confirmationRequired, boolean isTrialAccount, boolean bypassTenantCache, String baseURL
        , Map<String, String> tenantAddedCallbackOtherData) throws NoSuchAlgorithmException, MTException,  SQLException
    {
        // The cache is consulted only when the language-keyed cache entry and the activation codes
        // qualify and the caller did not ask to bypass it. The lookup may still return null, for
        // example when no cached tenant is available for the requested database server.
        TenantCacheFacade cache = TenantCacheFacade.getFacade();
        Tenant cachedTenant = null;
        if (cache.isCacheEligibleCreate(new TenantCacheFacade.CacheKey(tenantElement.getLanguage()), activationCodes) && !bypassTenantCache) {
            cachedTenant = cache.getTenantForActivation(new TenantCacheFacade.CacheKey(tenantElement.getLanguage()), tenantElement.getDatabaseServerID(), context);
        }
        // A non-null cached tenant means ACTIVATING (reusing that tenant); otherwise
        // NOT_CACHE_WORK builds a new tenant. The main overload branches on this action
        // throughout.
        try {
            TenantCacheActionInfo cacheInfo = null;
            if (cachedTenant == null) {
                cacheInfo = new TenantCacheActionInfo(TenantCacheActionInfo.CacheAction.NOT_CACHE_WORK, null);
            } else {
                cacheInfo = new TenantCacheActionInfo(TenantCacheActionInfo.CacheAction.ACTIVATING, cachedTenant);
            }
            return addTenant(tenantElement, adminAcct, adminPass, adminEmail
                    , activationCodes, context, confirmationRequired, isTrialAccount, baseURL, cacheInfo
                    , tenantAddedCallbackOtherData);
        } finally {
            // Whenever a cached tenant was taken, the tenant initialization job scheduler is poked
            // in finally, on success and on failure alike.
            if(cachedTenant != null) {
                Scheduler.poke(TenantInitializationJobScheduler.getTenantInitializationJobSchedulerType(), null,
                    Tenants.getT0SystemContext().getTenantInfo());
            }
        }
    }

    /**
     * @param tenantElement
     * @param adminAcct
     * @param adminPass
     * @param adminEmail
     * @param activationCodes
     * @param context
     * @param confirmationRequired
     * @param isTrialAccount
     * @param baseURL
     * @param cacheInfo
     * @param tenantAddedCallbackOtherData - data to pass via TenantAddedCallbackData when calling TENANT_ADDED hooks. Can be null
     * @return the tenantID of the newly created tenant
     * @throws NoSuchAlgorithmException
     * @throws MTException
     * @throws SQLException
     */
    public CreateTenantResponse addTenant(final TenantElement tenantElement,
        String adminAcct, String adminPass,  String adminEmail, String[] activationCodes, Context context
        , boolean confirmationRequired, boolean isTrialAccount, String baseURL,
        TenantCacheActionInfo cacheInfo, Map<String, String> tenantAddedCallbackOtherData)
            throws NoSuchAlgorithmException, MTException, SQLException  {
        // Callers must supply a cache action. Each later branch reads cacheInfo.action, and the
        // cached tenant is read from cacheInfo.tenant.
        if (cacheInfo == null) {
            throw new MTException("Cacheinfo must not be null");
        }
        // Start time for the activation or initialization timer recorded near the end.
        long start = System.currentTimeMillis();
        // Here the admin password is validated only when a confirmation email is required. The
        // developer-mode "admin" account skips validation, as in the request-level overload.
        if (confirmationRequired) {
            // the developer mode admin account skips password validation
            if (Globals.get().isDeveloperMode() &&
                    adminAcct.equals("admin")) {
            } else {
                this.validateAdminPass(adminAcct, adminPass, context);
            }
        }
        // Core-namespace resources in the caller's locale, used for the database-server error
        // messages.
        final ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
        String fromEmailAddress = "";
        // get SMTP setting and check it
        if (confirmationRequired) {
            try (TNConnection connection = context.beginConnection()) {
                fromEmailAddress = Settings.loadSystemSetting(SystemSettingEditable.smtpFromEmail, connection).getValueAsString();
            } catch (SQLException ex) {
                log.error(ex);
                throw ex;
            }
            validateSmtpSettings(fromEmailAddress, context);
        }

        // The name must contain something other than whitespace; it is trimmed only when stored.
        if (tenantElement.getName() == null || tenantElement.getName().trim().equals("")) {
            throw BadRequestException.createTenantNameEmptyException(context);
        }

        // Ensure database server exists
        final Integer databaseServerID = tenantElement.getDatabaseServerID();
        TenantDatabaseServer databaseServer = null;
        // Early check on an explicit server ID. 0 or Integer.MIN_VALUE maps to the default server.
        // Any other ID is looked up, and lookup errors are swallowed, so both an unknown ID and a
        // failed lookup end in the invalid-server BadRequestException. A null ID skips this check
        // and is resolved later.
        if (databaseServerID != null) {
            if (databaseServerID == 0 || databaseServerID == Integer.MIN_VALUE) {
                databaseServer = Core.getDefaultTenantDatabaseServer(); //legacy client will pass 0, or no specify value (0 or Integer.MIN_VALUE).
            } else {
                try (T0Connection t0Connection = context.beginT0Connection()) {
                    databaseServer = TenantDatabaseServerPeer.retrieveByPK(databaseServerID, t0Connection);
                } catch (Exception e) {
                // ignore - if id is invalid this will throw an error below
                }
            }

            if (databaseServer == null) {
                final String errorString = rm.getString("error.tenant.invalidDatabaseServer");
                throw new BadRequestException(errorString);
            }
        }

        // locale need separate handling
        // If the Tenant Locale is invalid, we will print error log, and update Tenant Locale to manager's Locale
        boolean isLocaleValid = false;
        // A locale counts as valid only if language and country are both present and the
        // friendly-name lookup returns non-empty text. The lookup uses lowercased language and
        // uppercased country, but the element keeps its original casing. For example, "EN"/"us" is
        // looked up as "en"/"US" and stored as "EN"/"us".
        if (tenantElement.getLanguage() != null && tenantElement.getCountry() != null) {
            final String localString = ManagerGlobals.getFriendlyLocaleName(
                tenantElement.getLanguage().toLowerCase(context.getLocale()), 
                tenantElement.getCountry().toUpperCase(context.getLocale()));
            if (localString != null && !localString.isEmpty()) {
                isLocaleValid = true;
            }
        }
        // An invalid or incomplete locale is not rejected. It is logged and replaced on the
        // caller's TenantElement with the context's default language and country.
        if (!isLocaleValid) {
            if (tenantElement.getLanguage() != null && tenantElement.getCountry() != null) {
                log.error("Change the locale of tenant [" + tenantElement.getName() + "] from " + tenantElement.getLanguage() 
                    + "_" + tenantElement.getCountry() + " to " + context.getDefaultLocale().toString());
            } else {
                log.error("Change the locale of tenant [" + tenantElement.getName() + "] from NULL to " 
                + context.getDefaultLocale().toString());            
            }
            tenantElement.setLanguage(context.getDefaultLocale().getLanguage());
            tenantElement.setCountry(context.getDefaultLocale().getCountry());
        }
        // If the Tenant Time Zone is invalid, we will print error log, and update it to the context's Time Zone
        boolean isTimeZoneValid = false;
        // The time zone is kept if DateUtilities resolves it. Otherwise, as with the locale, it is
        // logged and replaced with the context's time zone ID on the caller's element.
        if (tenantElement.getTimeZone() != null) {
            final TimeZone tz = DateUtilities.getTimeZone(tenantElement.getTimeZone());
            if (tz != null) {
                isTimeZoneValid = true;
            }
        }
        if (!isTimeZoneValid) {
            if (tenantElement.getTimeZone() != null) {
                log.error("Change the TimeZone of tenant [" + tenantElement.getName() + "] from " + tenantElement.getTimeZone() 
                    + " to " + context.getTimeZone().getID());            
            } else {
                log.error("Change the TimeZone of tenant [" + tenantElement.getName() + "] from NULL to " 
                + context.getTimeZone().getID());                
            }
            tenantElement.setTimeZone(context.getTimeZone().getID());
        }
        
        // In INITIALIZING mode the admin account and email are not checked. Otherwise the account
        // must be non-empty and pass isValidUsername, whose error message names a 254 limit. The
        // email must be non-null, non-empty and well formed.
        if(cacheInfo.action != TenantCacheActionInfo.CacheAction.INITIALIZING){
            //We don't care about the rest user info that will be set on initialization
            
            // Validations for the username
            if (adminAcct == null || adminAcct.equals("")) {
                final String errorString =
                    PlatformResources.ERROR_USERNAME_CAN_NOT_BE_BLANK.getString(context);
                throw new BadRequestException(errorString);
            } else if (!ValidationUtilities.isValidUsername(adminAcct)) {
                final String errorString =
                    PlatformResources.ERROR_USERNAME_LENGTH.setFormatObjects(
                            new Object[] { 254 }).getString(context);
                throw new BadRequestException(errorString);
            }

            // validate the admin email address
            if (adminEmail.length() <= 0 || !ValidationUtilities.isValidEmailAddress(adminEmail)) {
                final String errorString =
                    PlatformResources.ERROR_INVALID_EMAIL_ADDRESS.format(context, new Object[] { adminEmail });
                throw new BadRequestException(errorString);
            }
        }

        // A null description is stored as an empty string. A present one must pass
        // isValidDescription.
        String description = "";
        if (tenantElement.getDescription() != null) {
            if (!ValidationUtilities.isValidDescription(tenantElement.getDescription())) {
                throw BadRequestException.createBadDescriptionException(context);
            }
            description = tenantElement.getDescription();
        }

        Tenant newTenant = null;
        Integer tenantID = 0;

        T0Transaction t0Transaction = null;
        try {
            t0Transaction = context.beginT0Transaction();

            // Both the name lookup and the case-insensitive comparison with the primary tenant's
            // name raise the same TenantExistsException. This happens inside the transaction,
            // before anything is written.
            Tenant existingTenant = TenantPeer.getTenantByName(tenantElement.getName(), t0Transaction);
            if (existingTenant != null) {
                throw TenantExistsException.createTenantExistsException(context, tenantElement.getName());
            }
            if (tenantElement.getName().equalsIgnoreCase(TenantPeer.getPrimaryTenantName())) {
                throw TenantExistsException.createTenantExistsException(context, tenantElement.getName());
            }

            // check the multi-tenant license
            if (!ManagerGlobals.isLicensed(Core.MT, context)) {
                throw MultiTenantNotLicensedException.createMultiTenantNotLicensedException(context);
            }

            // INITIALIZING and ACTIVATING reuse the cached tenant together with its existing GUID.
            // A new tenant gets a fresh GUID, which later becomes the confirmation link parameter.
            if (cacheInfo.action == TenantCacheActionInfo.CacheAction.INITIALIZING || cacheInfo.action == TenantCacheActionInfo.CacheAction.ACTIVATING) {
                newTenant = cacheInfo.tenant;
            } else {
                newTenant = new Tenant();
                newTenant.setGuid(new GUIDGenerator().toString());
            }

            // Only ACTIVATING and NOT_CACHE_WORK set the state to CREATED; INITIALIZING keeps the
            // cached tenant's current state.
            if (cacheInfo.action == TenantCacheActionInfo.CacheAction.ACTIVATING || cacheInfo.action == TenantCacheActionInfo.CacheAction.NOT_CACHE_WORK) {
                newTenant.setState(TenantState.CREATED);
            }

            newTenant.setName(tenantElement.getName().trim());
            newTenant.setDescription(description);
            // Randomly generate a password.
            newTenant.setPassword(new GUIDGenerator().toString());
            newTenant.setLanguage(tenantElement.getLanguage());
            newTenant.setCountry(tenantElement.getCountry());
            newTenant.setTimeZone(tenantElement.getTimeZone());
            // A missing demo-mode flag means false.
            newTenant.setDemoMode((tenantElement.getDemoMode() != null && tenantElement.getDemoMode()));
            // All modules are visible when the flag is true, or when both the flag and the list
            // are missing; the list is then cleared. Otherwise the list is stored as given. For
            // example, flag null with list ["a"] stores false and ["a"], and flag false with no
            // list stores false and null.
            if ((tenantElement.getAllModulesVisible() != null && tenantElement.getAllModulesVisible())
                || (tenantElement.getAllModulesVisible() == null && tenantElement.getModulesVisible() == null))
            {
                newTenant.setAllModulesVisible(true);
                newTenant.setModulesVisible(null);
            } else {
                newTenant.setAllModulesVisible(false);
                newTenant.setModulesVisible(tenantElement.getModulesVisible());
            }
            // When the request does not say, unlicensed modules are hidden by default.
            if (tenantElement.getHideUnlicensedModules() != null) {
                newTenant.setHideUnlicensedModules(tenantElement.getHideUnlicensedModules());
            } else {
                newTenant.setHideUnlicensedModules(true);
            }

            // An activated cached tenant is just saved with the new name and settings. The server
            // assignment, database name and password steps below are skipped for it.
            if(cacheInfo.action.equals(TenantCacheActionInfo.CacheAction.ACTIVATING)) {
                newTenant.save(t0Transaction);
            } else {
                // If we don't have a valid server ID yet (meaning the user wasn't asked for a server),
                // pick a suggested one.
                if (databaseServerID == null) {
                    // Resolution here differs from the early check. A null ID asks Tenants for a
                    // suggested server, 0 uses the default server, and any other ID is looked up
                    // in the open transaction with errors swallowed.
                    databaseServer = Tenants.getSuggestedTenantDatabaseServer();
                } else if (databaseServerID == 0) {
                    databaseServer = Core.getDefaultTenantDatabaseServer();  // for legacy client (0) for default server id
                } else {
                    try {
                        databaseServer = TenantDatabaseServerPeer.retrieveByPK(databaseServerID, t0Transaction);
                    } catch (Exception e) {
                        // ignore - if id is invalid this will throw an error below
                    }
                }
                
                // Reached when no server could be resolved, including when no suggested server was
                // found for a null ID.
                if (databaseServer == null) {
                    throw new BadRequestException(rm.getString("error.tenant.noAssignedDatabaseServer"));
                }
                // verify the database server
                if (databaseServer.getState() != TenantDatabaseState.ACTIVE.getStateCode()) {
                    if (ManagerGlobals.featureEnabled("incubatingDbs")) {
                        // do nothing
                    } else {
                        if (databaseServer.getState() == TenantDatabaseState.NO_LONGER_ACCEPTING_TENANT.getStateCode()) {
                            throw new BadRequestException(rm.getString("error.tenantDatabaseServer.unSupportedDatabaseServerState"));
                        }
                    }
                }
    
                // The tenant is saved before setDatabaseName, and again after the database
                // password is generated. All of these saves happen inside the same uncommitted T0
                // transaction.
                newTenant.setDatabaseServerID(databaseServer.getTenantDatabaseServerID());
                newTenant.save(t0Transaction);
                newTenant.setDatabaseName(databaseServer, context);
    
                // GeneralSecurityException is reported as an encryption failure; any other
                // exception as a generation failure. Both are wrapped in MTException, which skips
                // the SQLException catch at the end.
                try {
                    newTenant.generateDatabasePasswordIfNecessary(ManagerGlobals.getPrivateKey(t0Transaction),
                        Persistence1.getDBInstance(databaseServer.getDatabaseServerType().convertToString()));
                } catch (GeneralSecurityException e) {
                    throw new MTException("Failed to encrypt database password", e);
                } catch (Exception e) {
                    throw new MTException("Failed to generate database password", e);
                }
    
                newTenant.save(t0Transaction);
                newTenant.auditCreated(t0Transaction);
            }

            // The ID is captured before commit and returned in the response.
            tenantID = newTenant.getTenantID();

            // The transaction is committed before plugin configuration. It is then cleared so the
            // catch below does not roll back a transaction that is already committed.
            context.commit(t0Transaction);
            t0Transaction = null;

            //poke the alert system
            Alerts.poke(context);

            // From here on the committed tenant is handled through its TenantInfo, for plugin
            // configuration, events, callbacks and the tenant's own database.
            final TenantInfo tenantInfo = newTenant.getTenantInfo();

            TenantHistory tenantHistory = null;

            // Plugin configuration runs outside the committed transaction. The CREATE history
            // record is written in a second T0 transaction only if configuration succeeds.
            try {
                PluginManager.configureNewTenant(context, tenantInfo, adminAcct, adminPass, adminEmail
                        , activationCodes, confirmationRequired, cacheInfo);

                t0Transaction = context.beginT0Transaction();

                //When a tenant is created, a tenant_history record needs to be added
                if(cacheInfo.action != TenantCacheActionInfo.CacheAction.INITIALIZING){
                    // No history is written in INITIALIZING mode, so the tenant-added callbacks
                    // then receive a null tenantHistory.
                    tenantHistory = new TenantHistory();
                    tenantHistory.setTenantID(tenantID);
                    tenantHistory.setType(TenantOperationType.CREATE);
                    tenantHistory.setTime(new Date());
                    tenantHistory.setDescription("Created by " + context.getUserInfo().getUsername());
                    tenantHistory.save(t0Transaction);
                }

                context.commit(t0Transaction);
            } catch (Exception ex) {
                // On failure the second transaction, if one was opened, is rolled back before the
                // committed tenant row is dealt with.
                if (t0Transaction != null) {
                    context.rollback(t0Transaction);
                }

                // A database-creation failure deletes the tenant row outright. Any other failure
                // marks the tenant for deletion.
                if (ex instanceof MTDatabaseCreateException) {
                    rollbackNewlyCreateTenant(context, newTenant);
                } else {
                    // if the tenant exists in the database then mark for deletion.
                    try (T0Connection t0Connection = context.beginT0Connection()) {
                        // The row is looked up by primary key before marking it. Any exception
                        // from the lookup or the marking is only logged as a warning, and the
                        // original failure is still reported.
                        TenantPeer.retrieveByPK(newTenant.getTenantID(), t0Connection);
                        newTenant.markForDeletion(t0Connection, "Tenant creation failure");
                    } catch (Exception exception) {
                        log.warn("Attempt to delete non-existent tenant TID:" + newTenant.getTenantID());
                    }
                }

                // A TENANT_CREATION_FAILED event is recorded against the tenant. The original
                // exception is then wrapped in MTException for the caller.
                SystemEventPeer.saveEventLogOnException(SystemEvent.Type.TENANT_CREATION_FAILED, Tenant.class, tenantInfo.getID(),
                    tenantInfo.getTenantName(), SystemEvent.Type.TENANT_CREATION_FAILED.getDescriptionResource(),
                    context);

                throw new MTException(ex);
            }

            // Callbacks get the tenant info, the history record (null when INITIALIZING) and the
            // caller's extra data. They run in registry order; the first failure logs an event and
            // throws MTException, so later callbacks are not run.
            TenantSaveCommand.TenantAddedCallbackData infoAndHist = new TenantSaveCommand.TenantAddedCallbackData(tenantInfo, tenantHistory, tenantAddedCallbackOtherData);
            for (IVoidCallback<TenantSaveCommand.TenantAddedCallbackData, Exception> callback : onTenantAddedCallbacks.getAll()) {
                try {
                    callback.performVoidCallback(infoAndHist);
                } catch (Exception e) {
                    log.error("Failed to execute callback", e);
                    SystemEventPeer.saveEventLogOnException(SystemEvent.Type.TENANT_CREATION_FAILED, Tenant.class, tenantInfo.getID(),
                        tenantInfo.getTenantName(), SystemEvent.Type.TENANT_CREATION_FAILED.getDescriptionResource(),
                        context);
                    throw new MTException("Failed to execute callback", e);
                }
            }

            // Four settings are written in the new tenant's own database through its system
            // context, and each is saved with a null third argument. Any failure here is only
            // logged, so creation still succeeds.
            try {
                Context tenantContext = null;
                tenantContext = Tenants.getTenantSystemContext(tenantInfo);
                try (TNConnection tenantConnection = tenantContext.beginConnection()) {
                    Settings.saveSystemSetting(SystemSettingEditable.supportPreLegoAgents, false, null, tenantConnection);
                    Settings.saveSystemSetting(SystemSettingEditable.supportAllRegions, false, null, tenantConnection);
                    Settings.saveSystemSetting(SystemSettingHidden.integrityMonitoringEventUpgradePhase, 2, null, tenantConnection);
                    Settings.saveSystemSetting(SystemSettingHidden.tenantAwsExternalId,
                            new GUIDGenerator().toString(), null, tenantConnection);
                }
            } catch (Exception ex) {
                log.error("Could not update new tenant system settings", ex);
            }

            // The confirmation email goes out only after callbacks and settings, using the
            // tenant's GUID and the sender address loaded earlier. Email failures are logged
            // inside sendConfirmationEmail.
            if(confirmationRequired) {
                sendConfirmationEmail(tenantElement.getName(), adminAcct, adminEmail,
                    fromEmailAddress, baseURL, newTenant.getGuid(), isTrialAccount, context);
            }
            long elapsed = System.currentTimeMillis() - start;
            // ACTIVATING is recorded in the activation timer. INITIALIZING and NOT_CACHE_WORK are
            // both recorded in the initialization timer.
            if (cacheInfo.action != TenantCacheActionInfo.CacheAction.INITIALIZING && cacheInfo.action != TenantCacheActionInfo.CacheAction.NOT_CACHE_WORK) {
                Stats.get().tenantActivationTimer.record(elapsed, TimeUnit.MILLISECONDS);
                log.info("Tenant Name: " + SanitizeStringUtils.sanitizeEmailAddressForLog(tenantInfo.getTenantName()) + " activated in: " + elapsed + "ms");
            } else {
                Stats.get().tenantInitializationTimer.record(elapsed, TimeUnit.MILLISECONDS);
                log.info("Tenant Name: " + SanitizeStringUtils.sanitizeEmailAddressForLog(tenantInfo.getTenantName()) + " initialized in: " + elapsed + "ms");
            }
            
            // Update the database structure records for this tenant
            UpgradeTaskRegistries.writeRecordsForNewTenants(context, Version.productVersionString(), tenantInfo.getID());
            // A tenant security update job is requested for the new tenant after its upgrade
            // records are written.
            Scheduler.poke(JobScheduler.Type.TENANTSECURITYUPDATE, null, newTenant.getTenantInfo());
        }
        catch (SQLException e) {
            // Only SQLExceptions are wrapped here, with a localized message and a creation-failed
            // event. MTException and BadRequestException reach the caller unchanged.
            SQLException retExp =
                new SQLException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(context.getLocale()), e);
            log.error("Error creating new tenant.", retExp);
            
            SystemEventPeer.saveEventLogOnException(SystemEvent.Type.TENANT_CREATION_FAILED,
                SystemEvent.Type.TENANT_CREATION_FAILED.getDescriptionResource(), context);
            
            throw retExp;
        }
        finally {
            // The rollback in finally receives whatever t0Transaction holds: null after commit, or
            // an open transaction after an early failure. The tenant cache is reloaded on every
            // outcome, and a reload failure only produces a warning.
            context.rollback(t0Transaction);
            try {
                Tenants.reloadAndRebalanceIfNeeded(true);
            } catch (SQLException e) {
                log.warn("Unable to reload the tenant cache", e);
            }
        }

        // The response carries only the tenant ID.
        CreateTenantResponse response = new CreateTenantResponse();
        response.setTenantID(tenantID);

        return response;
    }

    /**
     * Given all addtional parameters to #addTenant the same (but not context), check if this set of
     * parameters will result in time consuming tenant activation to caller know if to show wait window.
     * @param tenantElement generic tenant info
     * @param activationCodes activation codes
     * @return true if tenant creation will go fast, false if not/unknown.
     * @throws SQLException
     */
    public boolean addTenantWillBeFast(final TenantElement tenantElement, String[] activationCodes) throws SQLException {
        // Applies the same eligibility test as cache-aware creation, but ignores the bypass flag
        // and does not check whether a cached tenant is actually available. Any exception gives
        // false.
        TenantCacheFacade cache = TenantCacheFacade.getFacade();
        try {
            return cache.isCacheEligibleCreate(new TenantCacheFacade.CacheKey(tenantElement.getLanguage()), activationCodes);
        } catch(Exception e) {
            log.warn("Exception caught checking for time consuming tenant creation, will just determine cache size as fallback.", e);
            return false;
        }
    }

    /**
     * Deletes the row from the "tenants" table by ID, on its own T0 connection. A failure is
     * logged and not thrown, so the caller's original error is the one reported.
     */
    private void rollbackNewlyCreateTenant(Context context, Tenant newTenant) {
        log.warn("Rollback previously created tenant id [" + newTenant.getTenantID() + "] (begin)");
        try (T0Connection t0Connection = context.beginT0Connection()) {
            TenantPeer.doDelete("tenants", new Where(Tenant.TENANTID, newTenant.getTenantID()), t0Connection);
            log.warn("Rollback of previously created tenant, id [" + newTenant.getTenantID() + "] (end - success)");
        } catch (Exception ex) {
            log.error("Rollback of previously created tenant, id [" + newTenant.getTenantID() + "] (end - failure)");
        }
    }

    /**
     * Update a specific tenant.
     *
     * @param tenantName
     * @param updateTenantRequest
     * @return the update response
     * @throws Exception
     */
    @Override
    public UpdateTenantResponse updateTenant(String tenantName, UpdateTenantRequest updateTenantRequest)
        throws Exception
    {
        // Both the request and its tenant element must be present before any rights are worked
        // out.
        if (updateTenantRequest == null || updateTenantRequest.getTenantElement() == null) {
            throw BadRequestException.createRestAPIInvalidArgumentsException();
        }
        TenantElement tenantElement = updateTenantRequest.getTenantElement();
        List<Rights> rightList = new ArrayList<>();
        // Required rights follow the fields the request sets. Module fields need
        // EDIT_TENANT_MODULES and general fields need EDIT_TENANT_GENERAL_PROPERTIES. A request
        // touching both needs both rights.
        if (tenantElement.getAllModulesVisible() != null || tenantElement.getDemoMode() != null
            || tenantElement.getModulesVisible() != null || tenantElement.getHideUnlicensedModules() != null) {
            rightList.add(Rights.Right.EDIT_TENANT_MODULES);
        }
        if (tenantElement.getDatabaseServerID() != null || tenantElement.getName() != null
            || tenantElement.getTenantID() != null || tenantElement.getState() != null
            || tenantElement.getLanguage() != null || tenantElement.getCountry() != null
            || tenantElement.getTimeZone() != null || tenantElement.getDescription() != null) {
            rightList.add(Rights.Right.EDIT_TENANT_GENERAL_PROPERTIES);
        }

        UserContext context = MultiTenantHelper.authenticateUserWithMTRights(updateTenantRequest.getSessionId(),
            rightList);
        return updateTenant(tenantName, updateTenantRequest.getTenantElement(), context);
    }

    public UpdateTenantResponse updateTenant(String tenantName, TenantElement tenantElement, UserContext context)
        throws SQLException, BadRequestException, TenantNotFoundException
    {
        // The tenant is chosen by the path name, not by any name in the element.
        if (tenantName == null || tenantName.equals("")) {
            throw BadRequestException.createTenantNameEmptyException(context);
        }

        T0Transaction t0Transaction = null;
        try {
            t0Transaction = context.beginT0Transaction();

            // The tenant is read inside the update transaction, so every change below is saved,
            // audited and committed together.
            Tenant tenant = TenantPeer.getTenantByName(tenantName, t0Transaction);

            // check if that tenant already exists.
            if (tenant == null) {
                throw TenantNotFoundException.createTenantNotFoundException(context, tenantName);
            }

            // don't allow change tenant name from REST API
            if (tenantElement.getName() != null && !tenantElement.getName().isEmpty()) {
                if (!tenant.getName().equalsIgnoreCase(tenantElement.getName())) {
                    throw BadRequestException.createTenantNameCanNotModifyException(context);
                }
            }
            if (tenantElement.getDescription() != null) {
                if (!ValidationUtilities.isValidDescription(tenantElement.getDescription())) {
                    throw BadRequestException.createBadDescriptionException(context);
                }

                tenant.setDescription(tenantElement.getDescription());
            }
            // Only ACTIVE or SUSPENDED is accepted, ignoring case and surrounding spaces; for
            // example, " suspended " becomes SUSPENDED. The state-change callbacks run whenever a
            // state is given, even if it equals the current one.
            if (tenantElement.getState() != null && !tenantElement.getState().isEmpty()) {
                // only allow PUT operation to set tenant's state to "ACTIVE" or "SUSPENDED"
                if (!TenantState.ACTIVE.toString().equalsIgnoreCase(tenantElement.getState().trim())
                    && !TenantState.SUSPENDED.toString().equalsIgnoreCase(tenantElement.getState().trim()))
                {
                    throw BadRequestException.createTenantUnsupportedStateException(context);
                }
                final TenantState state = TenantState.valueOf(tenantElement.getState().trim().toUpperCase());
                tenant.setState(state);

                TenantSaveCommand.TenantStateChangeCallbackData cbd =
                    new TenantSaveCommand.TenantStateChangeCallbackData(
                            tenant, context.getUserInfo().getUsername(), t0Transaction);
                for (IVoidCallback<TenantSaveCommand.TenantStateChangeCallbackData, SQLException> cb
                    : registeredTenantStateChangeCallbacks.getAll())
                {
                    // A callback's SQLException aborts the update: it is wrapped by the catch
                    // below, and the transaction is rolled back in finally.
                    cb.performVoidCallback(cbd);
                }
            }
            if (tenantElement.getDemoMode() != null) {
                tenant.setDemoMode(tenantElement.getDemoMode());
            }
            // With an explicit true flag, all modules are shown and the list is cleared. With an
            // explicit false flag, the request's list is stored even if null. With no flag, a
            // supplied list switches the tenant to list mode.
            if (tenantElement.getAllModulesVisible() != null) {
                if (tenantElement.getAllModulesVisible()) {
                    tenant.setAllModulesVisible(true);
                    tenant.setModulesVisible(null);
                } else {
                    tenant.setAllModulesVisible(false);
                    tenant.setModulesVisible(tenantElement.getModulesVisible());
                }
            } else if (tenantElement.getModulesVisible() != null) {
                tenant.setAllModulesVisible(false);
                tenant.setModulesVisible(tenantElement.getModulesVisible());
            }
            if (tenantElement.getHideUnlicensedModules() != null) {
                tenant.setHideUnlicensedModules(tenantElement.getHideUnlicensedModules());
            }
            // locale need separate handling
            // If the Tenant Locale is invalid, we will ignore it.
            if (tenantElement.getLanguage() != null && tenantElement.getCountry() != null) {
                final String localeString = ManagerGlobals.getFriendlyLocaleName(
                    tenantElement.getLanguage().toLowerCase(context.getLocale()), 
                    tenantElement.getCountry().toUpperCase(context.getLocale()));
                if (localeString != null && !localeString.isEmpty()) {
                    tenant.setLanguage(tenantElement.getLanguage());
                    tenant.setCountry(tenantElement.getCountry());
                }
            }
            // time zone need separate handling 
            // If the Tenant Time Zone is invalid, we will ignore it.
            if (tenantElement.getTimeZone() != null) {
                final TimeZone timeZone = DateUtilities.getTimeZone(tenantElement.getTimeZone());
                if (timeZone != null) {
                    tenant.setTimeZone(tenantElement.getTimeZone());
                }
            }
            // The save and the audit record come before the commit, so both are part of the same
            // transaction.
            tenant.save(t0Transaction);

            tenant.auditUpdated(t0Transaction);

            context.commit(t0Transaction);
        }
        catch (SQLException e) {
            // Only SQLExceptions are wrapped, with a localized "unable to update" message.
            // Validation and not-found exceptions pass through unchanged.
            SQLException retExp =
                new SQLException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE.getString(context.getLocale()), e);
            log.error(retExp);
            throw retExp;
        }
        finally {
            // Runs after both commit and failure. After a successful commit the rollback has
            // nothing left to undo.
            context.rollback(t0Transaction);
        }

        // Reload the tenant cache to pick up the changes.
        Tenants.reloadAndRebalanceIfNeeded(true);

        // The cache reload above happens only on success, because any exception leaves the method
        // before it.
        return new UpdateTenantResponse();
    }

    /**
     * Get a specific tenant
     *
     * @param tenantName
     *            Tenant name
     * @param sID
     *            Session id
     */
    @Override
    public TenantElement getTenant(String tenantName, String sID)
        throws Exception
    {
        // Same VIEW_TENANTS right as the listing.
        UserContext context = MultiTenantHelper.authenticateUserWithMTRight(sID, Rights.Right.VIEW_TENANTS);
        return getTenant(tenantName, context);
    }

    /**
     * A missing name raises TenantNotFoundException. Summary fields are then filled for the single
     * tenant over the same 24-hour window used by the listing.
     */
    public TenantElement getTenant(String tenantName, UserContext context) throws SQLException {
        try (T0Connection t0Connection = context.beginT0Connection()) {
            Tenant tenant = TenantPeer.getTenantByName(tenantName, t0Connection);

            if (tenant == null) {
                throw TenantNotFoundException.createTenantNotFoundException(context, tenantName);
            }

            List<Tenant> tenantList = new ArrayList<>();
            tenantList.add(tenant);
            TenantPeer.populateSummaryFields(tenantList,
                DateUtilities.get24HoursAgo(), DateUtilities.getNow(), 64783,
                t0Connection);

            return getTenantElement(tenant);
        } catch (SQLException e) {
            SQLException retExp =
                    new SQLException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_LOAD.getString(context.getLocale()), e);
            log.error(retExp);
            throw retExp;
        }
    }

    @Override
    public TenantElement getTenantById(Integer tenantID, String sID) throws Exception {
        UserContext context = MultiTenantHelper.authenticateUserWithMTRight(sID, Rights.Right.VIEW_TENANTS);
        return getTenantById(tenantID, context);
    }

    /**
     * The tenant is fetched by primary key and converted. If the lookup yields null,
     * getTenantElement returns null and that becomes the result.
     */
    public TenantElement getTenantById(Integer tenantID, UserContext context) throws SQLException {
        TenantElement result = new TenantElement();
        try (T0Connection t0Connection = context.beginT0Connection()) {
            Tenant tenant = TenantPeer.retrieveByPK(tenantID, t0Connection);
            List<Tenant> tenantList = new ArrayList<>();
            tenantList.add(tenant);
            TenantPeer.populateSummaryFields(tenantList,
                DateUtilities.get24HoursAgo(), DateUtilities.getNow(), 64783,
                t0Connection);

            result = getTenantElement(tenant);

        } catch (SQLException e) {
            SQLException retExp =
                new SQLException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_LOAD.getString(context.getLocale()), e);
            log.error(retExp);
            throw retExp;
        }
        return result;
    }

    /**
     * Helper for translating a Tenant to a TenantElement.
     */
    public TenantElement getTenantElement(Tenant tenant) {
        TenantElement tenantElement = null;

        if (tenant != null) {
            // last signin time
            Long lastSigninTime = null;
            if (tenant.getLastSigninTime() != null) {
                lastSigninTime = new Long(tenant.getLastSigninTime().getTime());
            }
            tenantElement = new TenantElement(tenant.getTenantID(),
                                        tenant.getName(),
                                        tenant.getDatabaseServerID(),
                                        tenant.getDescription(),
                                        tenant.getGuid(),
                                        tenant.getPassword(),
                                        tenant.getStateAsTenantState().toString(),
                                        tenant.getLanguage(),
                                        tenant.getCountry(),
                                        tenant.getTimeZone().getID(),
                                        tenant.getDemoMode(),
                                        tenant.isAllModulesVisible(),
                                        tenant.getSummaryLicenseMode(),
                                        tenant.getModulesVisible().toArray(new String[0]),
                                        tenant.isHideUnlicensedModules(),
                                        lastSigninTime);
        }

        return tenantElement;
    }

    /**
     * Delete a specific tenant.
     *
     * @param tenantName
     * @param sID
     *            session id
     * @throws Exception
     */
    @Override
    public DeleteTenantResponse deleteTenant(String tenantName, String sID) throws Exception {
        // Deletion by name or by ID requires DELETE_TENANTS.
        UserContext context = MultiTenantHelper.authenticateUserWithMTRight(sID, Rights.Right.DELETE_TENANTS);
        return deleteTenant(tenantName, context);
    }

    /**
     * delete a specific tenant.
     * @param tenantName
     * @param context
     * @return
     * @throws SQLException
     * @throws BadRequestException
     * @throws NotFoundException
     */
    public DeleteTenantResponse deleteTenant(String tenantName, UserContext context) throws SQLException, BadRequestException, NotFoundException {
        // The name is resolved to an ID on a short-lived connection, which closes before
        // deleteTenantById runs the delete command.
        if (tenantName == null || tenantName.equals("")) {
            throw BadRequestException.createTenantNameEmptyException(context);
        }

        Integer tenantID;
        try (T0Connection t0Connection = context.beginT0Connection()) {

            Tenant tenantToDelete = TenantPeer.getTenantByName(tenantName, t0Connection);
            if (tenantToDelete == null) {
                throw TenantNotFoundException.createTenantNotFoundException(context, tenantName);
            }

            tenantID = tenantToDelete.getTenantID();
        } catch (SQLException e) {
            SQLException retExp =
                new SQLException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_REMOVE.getString(context.getLocale()), e);
            log.error(retExp);
            throw retExp;
        }

        return deleteTenantById(tenantID, context);
    }

    @Override
    public DeleteTenantResponse deleteTenantById(Integer tenantID, String sID) throws Exception {
        UserContext context = MultiTenantHelper.authenticateUserWithMTRight(sID, Rights.Right.DELETE_TENANTS);
        return deleteTenantById(tenantID, context);
    }

    /**
     * A null, zero or negative ID is rejected with the same exception used for an empty tenant
     * name.
     */
    public DeleteTenantResponse deleteTenantById(Integer tenantID, Context context) throws SQLException, BadRequestException, NotFoundException {
        // validate the tenant ID
        if (tenantID == null || tenantID <= 0) {
            throw BadRequestException.createTenantNameEmptyException(context);
        }

        // The delete command's not-found exception is mapped to the REST not-found exception. Any
        // other failure becomes a SQLException with a localized "unable to remove" message.
        try {
            Command deleteCommand = new TenantDeleteCommand(tenantID, context);
            deleteCommand.execute();
        } catch (com.pelsavio.ds.platform.objects.mt.TenantNotFoundException notFoundEx) {
            throw TenantNotFoundException.createTenantNotFoundException(context);
        } catch (Exception ex) {
            SQLException retExp =
                new SQLException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_REMOVE.getString(context.getLocale()), ex);
            log.error(retExp);
            throw retExp;
        }

        return new DeleteTenantResponse();
    }

    /**
     * Saves an # authentication_failed event when it fails to log in.
     * @param descriptionResource
     */
    protected static void logFailedAuthentication(Resource descriptionResource, Context context) {
        // A failure to record the event is only logged, so it never hides the error that triggered
        // logging.
        try {
            SystemEventPeer.saveEventLogOnException(SystemEvent.Type.AUTHENTICATION_FAILED, descriptionResource, context);
        } catch (Exception ex) {
            log.error("Failed to save the authentication: ", ex);
        }
    }

    @Override
    public TenantListing getTenantsByState(String sID, com.pelsavio.ds.platform.rest.object.TenantState tenantState,
        Integer tenantID, String tenantIDOp, Integer maxItems) throws Exception {
        // Same VIEW_TENANTS right as the other read operations.
        UserContext context = MultiTenantHelper.authenticateUserWithMTRight(sID, Rights.Right.VIEW_TENANTS);
        return getTenantsByState(context, tenantState, tenantID, tenantIDOp, maxItems);
    }

    protected TenantListing getTenantsByState(UserContext context,
        com.pelsavio.ds.platform.rest.object.TenantState tenantState, Integer tenantID,
        String tenantIDOp, Integer maxItems) throws Exception {
        List<TenantElement> result = new ArrayList<>();

        // cappedPagingCriteria builds paging on TENANTID from the operator, starting ID and item
        // count. A state equality filter is then ANDed on using the REST state's numeric value.
        // fixPagingResultOrder reorders the rows according to the operator before summaries are
        // filled and elements built.
        try (T0Connection t0Connection = context.beginT0Connection()) {
            // paging
            Criteria criteria = cappedPagingCriteria(Tenant.TENANTID, tenantIDOp, tenantID, maxItems, context);
            criteria.and(new Where(Tenant.STATE, Where.EQUAL, new Integer(tenantState.getValue())));

            List<Tenant> tenants = TenantPeer.doSelect(criteria, t0Connection);

            fixPagingResultOrder(tenantIDOp, tenants);

            TenantPeer.populateSummaryFields(tenants,
                DateUtilities.get24HoursAgo(), DateUtilities.getNow(), 64783,
                t0Connection);

            for (final Tenant tenant : tenants) {
                result.add(getTenantElement(tenant));
            }
        } catch (SQLException e) {
            SQLException retExp =
                new SQLException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_LOAD.getString(context.getLocale()), e);
            log.error(retExp);
            throw retExp;
        }
        return new TenantListing(result);
    }

}
