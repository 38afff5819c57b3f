/*
 * Exposes REST authentication: the public login variants each pick an access type and pass it to
 * one private login routine, which authenticates through Security and returns the new session ID.
 * When client application details come with the credentials, they are validated and stored against
 * that session, and the session is ended again if either step fails. Failures are logged with a
 * sanitized tenant name and rethrown as SecurityException, except database errors, which stay
 * SQLException. signInAsTenant lets an authenticated caller obtain a session in another tenant by
 * creating a temporary administrator there and logging in as it.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.PasswordUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.ClientSession;
import com.dranotix.manager.core.db.ClientSessionInfo;
import com.dranotix.manager.core.db.ClientSessionPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.security.AccessType;
import com.dranotix.manager.core.security.AccessTypeException;
import com.dranotix.manager.core.security.CookieNotFoundException;
import com.dranotix.manager.core.security.MaxSessionsException;
import com.dranotix.manager.core.security.PasswordExpiredException;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.UserInfo;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.DSMLog;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.rest.BadRequestException;
import com.pelsavio.ds.platform.rest.TenantNotFoundException;
import com.pelsavio.ds.platform.rest.api.IAuthenticationAPI;
import com.pelsavio.ds.platform.rest.object.ApplicationInfos;
import com.pelsavio.ds.platform.rest.object.DSCredentials;
import com.pelsavio.ds.platform.rest.utils.MultiTenantHelper;
import com.pelsavio.ds.utils.io.SanitizeStringUtils;

import java.sql.SQLException;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthenticationAPI implements IAuthenticationAPI {

    private static final Log log = LogFactory.getLog(AuthenticationAPI.class);

    /**
     * Uses the same WEB_SERVICE access type as login(DSCredentials), so both produce the same kind
     * of session.
     */
    @Override
    public String loginPrimaryTenant(DSCredentials credentials) throws Exception {
        return login(credentials, AccessType.WEB_SERVICE);
    }

    /**
     * Differs from the other entry points only in requesting the GUI access type.
     */
    @Override
    public String loginSSO(DSCredentials credentials) throws Exception {
        return login(credentials, AccessType.GUI);
    }

    @Override
    public String login(DSCredentials credentials) throws AccessTypeException, Exception {
        return login(credentials, AccessType.WEB_SERVICE);
    }

    /**
     * Requests the WEB_SERVICE_NONCE access type; the returned value is still the session ID
     * produced by Security.authenticate.
     */
    @Override
    public String loginForNonce(DSCredentials credentials) throws Exception {
        return login(credentials, AccessType.WEB_SERVICE_NONCE);
    }

    private String login(DSCredentials credentials, AccessType accessType)
            throws AccessTypeException, Exception {
        // Declared outside the try and set to null first so every catch block can log them, even
        // when credentials is null or authentication throws before they are read.
        String tenantName = null;
        String userName = null;
        String password = null;
        String mfaCode = null;
        UserContext context = new UserContext(
                TenantInfo.getT0(),
                RoleInfo.NO_ROLE,
                UserInfo.NO_USER,
                ManagerGlobals.getSystemDefaultLocale(),
                "",
                "",
                null,
                TimeZone.getDefault(),
                24);
        DSMLog.setLogContext(context);
        try {
            if (credentials == null) {
                throw BadRequestException.createRestAPIInvalidArgumentsException();
            }

            tenantName = credentials.getTenantName();
            userName = credentials.getUserName();
            password = credentials.getPassword();
            mfaCode = credentials.getMfaCode();

            // Throws one of the exceptions caught below on failure; on success the returned
            // context carries the SID of the session just opened.
            context = Security.authenticate(tenantName, userName, password, accessType, mfaCode);
            String sID = context.getSID();

            // Application details are optional; without them the session is returned as is.
            if (credentials.getApplicationInfos() != null) {
                try {
                    validateApplicationInfos(credentials.getApplicationInfos());
                    storeApplicationInfo(credentials.getApplicationInfos(), context);
                } catch (Exception e) {
                    Security.endClientSession(sID);
                    throw e;
                }
            }

            return sID;
        } catch (SecurityException e) {
            // Each specific exception gets its own warning and message, but all of them reach the
            // caller as a SecurityException with the original as cause.
            log.warn("SecurityException happened when authenticating user [" + userName + "] on tenant [" +
                     SanitizeStringUtils.sanitizeEmailAddressForLog(tenantName) + "].");
            SecurityException retExp = new SecurityException("SecurityException happened when authenticating user [" + userName + "].", e);
            throw retExp;
        } catch (AccessTypeException e) {
            log.warn("AccessTypeException happened when authenticating user [" + userName + "] on tenant [" +
                     SanitizeStringUtils.sanitizeEmailAddressForLog(tenantName) + "].");
            SecurityException retExp = new SecurityException("AccessTypeException happened when authenticating user [" + userName + "].", e);
            throw retExp;
        } catch (MaxSessionsException e) {
            log.warn("MaxSessionsException happened when authenticating user [" + userName + "] on tenant [" +
                     SanitizeStringUtils.sanitizeEmailAddressForLog(tenantName) + "].");
            SecurityException retExp = new SecurityException("MaxSessionsException happened when authenticating user [" + userName + "].", e);
            throw retExp;
        } catch (CookieNotFoundException e) {
            log.warn("CookieNotFoundException happened when authenticating user [" + userName + "] on tenant [" +
                     SanitizeStringUtils.sanitizeEmailAddressForLog(tenantName) + "].");
            SecurityException retExp = new SecurityException("Cookie not found when authenticating user [" + userName + "].", e);
            throw retExp;
        } catch (PasswordExpiredException e) {
            log.warn("PasswordExpiredException happened when authenticating user [" + userName + "] on tenant [" +
                     SanitizeStringUtils.sanitizeEmailAddressForLog(tenantName) + "].");
            SecurityException retExp = new SecurityException("Password expired when authenticating user [" + userName + "].", e);
            throw retExp;
        } catch (TimeoutException e) {
            log.warn("Session timed out when authenticating user [" + userName + "] on tenant [" +
                     SanitizeStringUtils.sanitizeEmailAddressForLog(tenantName) + "].");
            SecurityException retExp = new SecurityException("Session timed out when authenticating user [" + userName + "].", e);
            throw retExp;
        } catch (SQLException e) {
            // Logged at error level and kept as SQLException so callers can tell database faults
            // from rejected credentials.
            log.error("SQLException happened when authenticating user [" + userName + "] on tenant [" +
                     SanitizeStringUtils.sanitizeEmailAddressForLog(tenantName) + "].");
            SQLException retExp = new SQLException("SQLException happened when authenticating user [" + userName + "].", e);
            throw retExp;
        } catch (Exception e) {
            // Catches anything not matched above, such as a ValidationException from
            // validateApplicationInfos, and rethrows it as a SecurityException naming the tenant.
            log.error("Exception happened when authenticating user [" + userName + "] on tenant [" +
                    SanitizeStringUtils.sanitizeEmailAddressForLog(tenantName) + "].");
            Exception retExp = new SecurityException("Exception happened when authenticating user [" + userName + "] on tenant [" +
                    SanitizeStringUtils.sanitizeEmailAddressForLog(tenantName) + "].", e);
            throw retExp;
        }
    }

    /**
     * Returns "OK" unconditionally. Nothing here checks whether the SID existed.
     */
    @Override
    public String endSession(String sID) {
        Security.endClientSession(sID);
        return "OK";
    }

    @Override
    public String signInAsTenant(String tenantName, String sID) throws Exception {
        // Resolves the caller's session into its user context; the target tenant is chosen only by
        // name in the overload below.
        UserContext context = MultiTenantHelper.authenticateUserWithSignInAsTenant(sID);
        return signInAsTenant(tenantName, context);
    }

    /**
     * Flow: resolve the target tenant, create a temporary administrator in it with a generated
     * password, authenticate as that account, and record a system event under the calling
     * administrator. The returned SID belongs to the temporary account, not to the caller.
     */
    public String signInAsTenant(String tenantName, UserContext fromContext) throws Exception {
        Context asContext = Tenants.getTenantSystemContextByName(tenantName);
        // Rejects unknown tenant names and also the tenant whose context reports isT0, so this
        // path only reaches other tenants.
        if (asContext == null || asContext.isT0()) {
            throw TenantNotFoundException.createTenantNotFoundException(fromContext, tenantName);
        }

        // Resource text comes from the target tenant's locale, so the account name and description
        // follow that tenant's language.
        ResourceManager coreRM = ResourceManager.getInstance(asContext.getLocale(), CoreNamespace.CNS.getResourceBundleKey());

        // The account name is a localized pattern filled with the caller's username, which keeps
        // the caller's identity visible in the target tenant.
        String username = coreRM.format(
                "all.authenticateAsTenantServiceAccountPrefix",
                new Object[] {fromContext.getUserInfo().getUsername()});
        String usernameBase = username;
        // The password exists only in this method. It is passed to createTempAdministrator and
        // then to authenticate, and is never returned or stored here.
        String password = PasswordUtilities.generatePassword(128);
        String description = coreRM.getString("all.authenticateAsTenantServiceAccountDescription");

        Administrator tempAdministrator;
        try {
            tempAdministrator = Security.createTempAdministrator(
                    fromContext,
                    asContext,
                    username,
                    password,
                    description,
                    usernameBase,
                    0
            );
        } catch (Exception e) {
            // Logged, then rethrown unchanged, so account-creation failures keep their own type,
            // unlike the authentication failures below.
            log.error("Unable to create service account as", e);
            throw e;
        }

        try {
            // Uses the username from the created Administrator rather than the local variable,
            // since createTempAdministrator receives a separate base name and may return a
            // different name. No MFA code is passed.
            UserContext context = Security.authenticate(tenantName, tempAdministrator.getUsername(), password, AccessType.WEB_SERVICE, null);

            // The event is recorded against the calling administrator's ID, name and context. Its
            // description names the target tenant and "RESTful API" as the channel.
            SystemEventPeer.saveEvent(SystemEvent.Type.ADMINISTRATOR_SIGNED_IN_AS_TENANT,
                    Administrator.class, fromContext.getUserInfo().getID(), fromContext.getUserInfo().getUsername(),
                    new Resource(
                            CoreNamespace.CNS,
                            "all.systemEvents.descriptions.administratorSignedInAsTenant",
                            new Object[] {asContext.getTenantInfo().getTenantName(), "RESTful API"}
                    ), fromContext);
            return context.getSID();
        } catch (Exception e) {
            // Any failure in authentication or event saving is wrapped as a SecurityException
            // naming both the account and the tenant.
            log.error("Exception happened when authenticating user [" + username + "].", e);
            Exception retExp = new SecurityException("Exception happened when authenticating user [" + username + "] on tenant [" +
                    tenantName + "].", e);
            throw retExp;
        }
    }

    /**
     * Expects context to hold a session whose SID already exists in the database, as it does right
     * after login. The details are saved as a ClientSessionInfo row linked by the client session's
     * numeric ID.
     */
    public void storeApplicationInfo(ApplicationInfos applicationInfos, UserContext context) throws Exception {
        TNConnection tnConnection = null;
        try {
            tnConnection = context.beginConnection();
            ClientSession clientSession = ClientSessionPeer.retrieveBySID(context.getSID(), tnConnection);
            ClientSessionInfo sessionInfo = new ClientSessionInfo();
            sessionInfo.setClientSessionID(clientSession.getClientSessionID());
            sessionInfo.setApplicationName(applicationInfos.getApplicationName());
            sessionInfo.setApplicationVersion(applicationInfos.getApplicationVersion());
            sessionInfo.setServerName(applicationInfos.getServerName());
            sessionInfo.setRequestID(applicationInfos.getRequestID());
            sessionInfo.save(tnConnection);
        } catch (Exception e) {
            // The failure message uses only application and server names from the request, so it
            // can be built even if the connection never opened.
            log.error("Exception happened when storing application info [" + applicationInfos.getApplicationName() + "].", e);
            Exception retExp = new SecurityException("Exception happened when store application info with [" + applicationInfos.getApplicationName() + "]" +
                " from server [" + applicationInfos.getServerName() + "].", e);
            throw retExp;
        } finally {
            // Runs on both success and failure; when beginConnection itself threw, tnConnection is
            // still null here.
            context.close(tnConnection);
        }
    }

    /**
     * Checks run in order: required applicationName and serverName first (blank after trim counts
     * as missing), then name format, then host format. The first failure is thrown alone.
     */
    public void validateApplicationInfos(ApplicationInfos applicationInfos) throws ValidationException {
        if (applicationInfos.getApplicationName() == null || applicationInfos.getApplicationName().trim().length() == 0) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.missingParameter", new Object[] {"applicationName"}));
        }

        if (applicationInfos.getServerName() == null || applicationInfos.getServerName().trim().length() == 0) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.missingParameter", new Object[] {"serverName"}));
        }

        if (!ValidationUtilities.isValidName(applicationInfos.getApplicationName())) {
            // The message reports a fixed limit of 254 whatever the isValidName check actually
            // rejected.
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] {Integer.valueOf(254)}));
        }

        // applicationVersion is optional. It is checked only when present, and it is never checked
        // for blank values.
        if (applicationInfos.getApplicationVersion() != null && !ValidationUtilities.isValidName(applicationInfos.getApplicationVersion())) {
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] {Integer.valueOf(254)}));
        }

        // serverName must parse as a hostname or IP address. For example, a value containing
        // spaces would be rejected here after passing the non-blank check above.
        if (!ValidationUtilities.isValidHostnameOrIP(applicationInfos.getServerName(), true)) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidHostOrIP").setFormatObjects(new Object[] {applicationInfos.getServerName()}));
        }
    }
}
