/*
 * Turns a request's credentials into a UserContext, either from an API key string or from a
 * session ID. Each failure becomes a NotAuthorizedException carrying a resource key under the API
 * plugin namespace. The API key path splits the key, resolves the tenant, loads the administrator
 * through APIKeyCache and checks lockout. It then upgrades the stored hash when needed and builds
 * the context. The session path hands the work to Security and only maps its checked exceptions.
 * Both methods are static and the class keeps no state of its own.
 */
package com.pelsavio.ds.api;

import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.util.HashService;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.security.AccessTypeException;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.ClientSecurityManager;
import com.dranotix.manager.core.security.CookieNotFoundException;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.security.TimeoutException;
import com.dranotix.manager.core.util.APIKeyCache;
import com.pelsavio.ds.api.exceptions.NotAuthorizedException;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.UserInfo;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;

import javax.ws.rs.container.ContainerRequestContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthenticationHelper {

    private static final Log log = LogFactory.getLog(AuthenticationHelper.class);

    /**
     * Private constructor: the class only holds static methods.
     */
    private AuthenticationHelper() {
    }

    public static UserContext getUserContextByAPIKey(String apiKeySecret, ContainerRequestContext requestContext) {
        // get user info
        String tenantGUID = null;
        String keyGUID = null;
        String apiSecret = null;
        // String.split drops trailing empty parts, so "k:s:" gives two parts and is read as key
        // and secret. A leading empty part is kept, so ":k:s" gives three parts.
        String[] apiKeyParts = apiKeySecret.split(":");

        switch (apiKeyParts.length) {
            case 2:
            {
                keyGUID = apiKeyParts[0];
                apiSecret = apiKeyParts[1];
                break;
            }
            case 3:
            {
                // An empty tenant part becomes null, so ":k:s" resolves the tenant the same way as
                // a two-part key.
                tenantGUID = apiKeyParts[0].isEmpty() ? null : apiKeyParts[0];
                keyGUID = apiKeyParts[1];
                apiSecret = apiKeyParts[2];
                break;
            }
            // A key with no colon, or with four or more parts, is rejected before any lookup.
            default:
                throw new NotAuthorizedException(new Resource(APIPlugin.NAMESPACE, "error.invalidAPIKey"));
        }

        if (!StringUtils.isBlank(apiSecret) && !StringUtils.isBlank(keyGUID)) {
            // A key GUID with no hyphen is treated as the older key format. It is accepted only
            // when the request sends api-version v1 (any case) or its path starts with /apikeys,
            // and rejected everywhere else.
            if (keyGUID.indexOf('-') == -1) {
                // old key processing
                String apiVersion = requestContext.getHeaderString("api-version");
                if (!"v1".equalsIgnoreCase(apiVersion)) {
                    String path = requestContext.getUriInfo().getPath();

                    if (!path.startsWith("/apikeys")) {
                        throw new NotAuthorizedException(new Resource(APIPlugin.NAMESPACE, "error.invalidAPIKey.old"));
                    }
                }
            }

            SystemContext tenantContext = null;
            // Any failure during tenant lookup gets the same generic invalid-key message as a
            // malformed key.
            try {
                tenantContext = Tenants.getTenantSystemContextByGUID(tenantGUID);
            } catch (Exception ex) {
                throw new NotAuthorizedException(new Resource(APIPlugin.NAMESPACE, "error.invalidAPIKey"));
            }

            if (tenantContext == null) {
                throw new NotAuthorizedException(new Resource(APIPlugin.NAMESPACE, "error.invalidAPIKey"));
            }

            Administrator administrator = null;
            try {
                // Any exception from the cache lookup is wrapped, so its cause travels with the
                // NotAuthorizedException.
                administrator = APIKeyCache.getAdministrator(keyGUID, apiSecret, tenantContext);
            } catch (Exception e) {
                throw new NotAuthorizedException(e);
            }

            // A locked-out administrator gets a message distinct from the invalid-key one.
            if (!administrator.isAbleToSignIn()) {
                throw new NotAuthorizedException(new Resource(APIPlugin.NAMESPACE, "error.authorization.apiKey.lockedOut"));
            }

            // A failed rehash is only logged, so the request still authenticates with the existing
            // hash.
            if (HashService.requiresUpgrade(administrator.getPassword())) {
                try {
                    ClientSecurityManager.reHash(tenantContext, administrator, new GUIDGenerator().toString());
                } catch (Exception ex) {
                    log.warn("Could not update password", ex);
                }
            }

            UserContext userContext = new UserContext(tenantContext.getTenantInfo(), new RoleInfo(administrator.getAdministratorRoleID()),
                    new UserInfo(administrator.getAdministratorID(), administrator.getUsername()), administrator.getLocale(), "", "",
                    null, administrator.getTimeZone(), administrator.getTimeFormat());

            // The microservice flag is checked first, so a key reporting both flags is typed as a
            // microservice key. If neither flag is set, the user type stays as the constructor
            // left it.
            if (administrator.isMicroserviceAPIKey()) {
                userContext.setUserType(UserContext.UserType.MICROSERVICE_API_KEY);
            } else if (administrator.isAPIKey()) {
                userContext.setUserType(UserContext.UserType.API_KEY);
            }

            // The full input string, tenant part included, is stored on the context.
            userContext.setAPIKey(apiKeySecret);

            return userContext;
        } else {
            // Reached when the key or secret part is empty or whitespace. For example, "k: "
            // splits into two parts but has a blank secret.
            throw new NotAuthorizedException(new Resource(APIPlugin.NAMESPACE, "error.invalidAPIKey"));
        }
    }

    /**
     * Each checked failure from Security maps to its own resource key, with the original exception
     * as the message argument.
     */
    public static UserContext getUserContextBySessionID(String sID, AllowType allowType, boolean updateLastActivity) {
        UserContext context = null;

        try {
            context = Security.getUserContext(sID, allowType, updateLastActivity);
            return context;
        } catch (SecurityException e) {
            NotAuthorizedException retExp = new NotAuthorizedException(new Resource(APIPlugin.NAMESPACE, "error.authorization.sid.securityException", new Object[]{e}));
            // Debug logging happens only on calls that update last activity, so failed checks made
            // with updateLastActivity false leave no log entry.
            if (updateLastActivity && log.isDebugEnabled()) {
                log.debug(retExp);
            }
            throw retExp;
        } catch (TimeoutException e) {
            NotAuthorizedException retExp = new NotAuthorizedException(new Resource(APIPlugin.NAMESPACE, "error.authorization.sid.timeoutException", new Object[]{e}));
            if (updateLastActivity && log.isDebugEnabled()) {
                log.debug(retExp);
            }
            throw retExp;
        } catch (CookieNotFoundException e) {
            NotAuthorizedException retExp = new NotAuthorizedException(new Resource(APIPlugin.NAMESPACE, "error.authorization.sid.cookieNotFoundException", new Object[] {e}));
            if (updateLastActivity && log.isDebugEnabled()) {
                log.debug(retExp);
            }
            throw retExp;
        } catch (AccessTypeException e) {
            NotAuthorizedException retExp = new NotAuthorizedException(new Resource(APIPlugin.NAMESPACE, "error.authorization.sid.accessTypeException", new Object[] {e}));
            if (updateLastActivity && log.isDebugEnabled()) {
                log.debug(retExp);
            }
            throw retExp;
        } catch (SQLException e) {
            NotAuthorizedException retExp = new NotAuthorizedException(new Resource(APIPlugin.NAMESPACE, "error.authorization.sid.sqlException", new Object[] {e}));
            if (updateLastActivity && log.isDebugEnabled()) {
                log.debug(retExp);
            }
            throw retExp;
        }
    }
}
