package com.pelsavio.ds.api;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.api.annotations.MicroserviceException;
import com.pelsavio.ds.api.annotations.RequiresAuthentication;
import com.pelsavio.ds.api.annotations.RequiresBooleanFeatureFlag;
import com.pelsavio.ds.api.annotations.RequiresBooleanFeatureFlags;
import com.pelsavio.ds.api.annotations.RequiresIntFeatureFlag;
import com.pelsavio.ds.api.annotations.RequiresIntFeatureFlags;
import com.pelsavio.ds.api.annotations.RequiresMicroservice;
import com.pelsavio.ds.api.annotations.RequiresMultiTenant;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.annotations.RequiresStringFeatureFlag;
import com.pelsavio.ds.api.annotations.RequiresStringFeatureFlags;
import com.pelsavio.ds.api.annotations.RequiresT0;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.api.exceptions.NotAuthorizedException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.api.extensions.APILogThread;
import com.pelsavio.ds.api.telemetry.ApiRequestBlockedByFeatureFlag;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.MicroserviceUserContext;
import com.pelsavio.ds.platform.objects.mt.MultiTenantConfigurationType;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.TenantNotFoundException;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.manager.mt.TenantFeatureStateEvaluator;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the API entry point and performs authentication and authorisation with the following key principles:
 * <ol>
 *     <li>The majority of API calls will be passed a sID cookie, however some will be passed an api-secret-key in the
 *     header. At times this will enable login, at other timses this will provide a standalone mechanism for operations
 *     that impersonate an existing administrator.</li>
 *     <li>Because this is the API entry point, this class creates a UserContext for the operation that it represents.
 *     Everything that follows on from this point assumes the existence of that UserContext</li>
 *     <li>The UserContext is intended to represent an *API operation*, not just to encapsulate an administrator or
 *     apiKey. Rights are checked in this class, however other DB operations, manager permissions and core manager
 *     functionality also needs to function correctly with the UserContext passed. For this reason, it is crucial that
 *     the data associated with the UserContext matches with what it represents to the DB, manager, and core
 *     functionality.</li>
 *     <li>API specific checks such as context association, rights, and validity should be performed in the AuthenticationFilter.</li>
 *     <li>The resource classes should, generally, just grab the UserContext object out of the "request property"
 *     identified in the AuthenticationFilter by using the {@link API#getUserContext()} call, should otherwise assume
 *     security is not their concern, and should simply focus on getting, setting, creating or deleting DB objects.</li>
 * </ol>
 * NOTE: In order to avoid issues regarding legacy behaviour, method-level security checks should *usually* be avoided
 * (in favour of high level Security checks performed at the DB). The one exception to this AuthenticationFilter filter
 * security rule is the checkRights() method {@link #checkRights}, which exists as a shortcut to Security.can calls.
 */
@Provider
@SuppressWarnings("Duplicates")
public class AuthenticationFilter implements ContainerRequestFilter {
    protected static final Log log = LogFactory.getLog(AuthenticationFilter.class);

    public static final String SID = "sID";
    public static final String RID = "RID";

    @Context
    private ResourceInfo resourceInfo;
    @Context
    private HttpServletRequest servletRequest;

    public AuthenticationFilter() {
    }

    public AuthenticationFilter(ResourceInfo resourceInfo, HttpServletRequest servletRequest) {
        this.resourceInfo = resourceInfo;
        this.servletRequest = servletRequest;
    }

    /**
     * Checks run in a fixed order: authentication, multi-tenancy, primary tenant, rights,
     * microservice port, then feature flags. The first failure is logged and rethrown, and the
     * UserContext is stored only when every check passes.
     */
    @Override
    public void filter(ContainerRequestContext requestContext) {
        // find the authentication annotation methods belong to
        UserContext userContext = null;
        try {
            // Null when the method or class opts out with @RequiresAuthentication(false); every
            // later check must tolerate a null context.
            userContext = getUserContext(requestContext); // also calls authenticate
        } catch (NotAuthorizedException e) {
            try {
                // No user context exists yet, so the warning is logged under the T0 system
                // context; a SQLException from logging is dropped so the original
                // NotAuthorizedException is still thrown.
                APILogThread.warn("Could not authenticate. " + e.getMessage(Locale.ENGLISH), e, Tenants.getT0SystemContext());
            } catch (SQLException ignored) {
            }
            throw e;
        }

        try {
            // check for multi-tenancy
            checkRequiresMT();

            // check for primary tenant settings
            checkRequiresT0(userContext);
        } catch (ForbiddenException e) {
            APILogThread.warn("Not allowed. " + e.getMessage(Locale.ENGLISH), e, userContext);
            throw e;
        }


        try {
            // check permissions against @RequiresRights
            checkRights(userContext);
        } catch (ForbiddenException e) {
            APILogThread.warn("Forbidden. " + e.getMessage(Locale.ENGLISH), e, userContext);
            throw e;
        }


        try {
            // check for microservice and format userContext appropriately when there
            userContext = checkRequiresMicroservice(requestContext, userContext);
        } catch (NotFoundException e) {
            APILogThread.warn("Not found. " + e.getMessage(Locale.ENGLISH), e, userContext);
            throw e;
        } catch (ForbiddenException e) {
            APILogThread.warn("Forbidden. " + e.getMessage(Locale.ENGLISH), e, userContext);
            throw e;
        }

        try {
            checkFeatureFlags(userContext);
        } catch (ForbiddenException e) {
            ApiRequestBlockedByFeatureFlag.Builder builder = new ApiRequestBlockedByFeatureFlag.Builder();
            // The context is null for unauthenticated methods, so the event then carries no tenant
            // GUID.
            builder.withTenantGuid(userContext == null ? null : userContext.getTenantInfo().getTenantGUID())
                    .withMethod(resourceInfo.getResourceMethod().getName());
            DSTelemetry.getInstance().publishTelemetryEvent(builder);

            APILogThread.warn("Forbidden. " + e.getMessage(Locale.ENGLISH), e, userContext);
            throw e;
        }

        // save the UserContext for later use by the code and annotations
        requestContext.setProperty("com.pelsavio.ds.api.UserContext", userContext);
    }

    private UserContext getUserContext(ContainerRequestContext requestContext) {
        Method resourceMethod = resourceInfo.getResourceMethod();
        Class<?> resourceClass = resourceInfo.getResourceClass();

        boolean requiredAuthentication = true;
        // Either level can opt out: a false value on the method or on the class disables
        // authentication, and a true on the method does not override a false on the class.
        if ((resourceMethod != null && resourceMethod.isAnnotationPresent(RequiresAuthentication.class) && !resourceMethod.getAnnotation(RequiresAuthentication.class).value()) ||
            (resourceClass != null && resourceClass.isAnnotationPresent(RequiresAuthentication.class) && !resourceClass.getAnnotation(RequiresAuthentication.class).value())) {
            requiredAuthentication = false;
        }

        // authenticate the sID
        if (requiredAuthentication) {
            return authenticate(requestContext);
        }

        return null;
    }


    /**
     * Inspects the present credentials to transform a user into an application Session
     *
     * @param requestContext
     * @return The canonical UserContext representing this user for use in the API stack
     */
    public UserContext authenticate(ContainerRequestContext requestContext) {
        Map<String, Cookie> cookieMap = new HashMap<>();

        // avoid potential environment-dependent issues with case-sensitive comparisons
        if (requestContext.getCookies() != null) {
            // Names are upper-cased so "sid" and "SID" both match SID; if two cookies differ only
            // by case, the last one iterated wins.
            requestContext.getCookies().forEach((k, v) -> {
                cookieMap.put(k.toUpperCase(), v);
            });
        }


        /* the updateLastActivity variable should be false in the request to keep session alive
         * but not update the last activity field. The client ui need this flag to keep session alive.
         */
        boolean updateLastActivity = true;
        String updateLastActivityString = requestContext.getHeaderString("updateLastActivity");
        if (updateLastActivityString != null) {
            // parseBoolean yields true only for "true", ignoring case, so any other value such as
            // "yes" or "1" turns the update off.
            updateLastActivity = Boolean.parseBoolean(updateLastActivityString);
        }

        // see if we've been passed an apikey (this system functions as an alternative method for all functions)
        // if we have multiple session cookies, always take the apikey if it exists
        String apiKey = requestContext.getHeaderString("api-secret-key");
        // An API key header takes precedence over a sID cookie, and key-based requests skip the
        // RID check entirely.
        if (apiKey != null) {
            UserContext userContext = AuthenticationHelper.getUserContextByAPIKey(apiKey, requestContext);
            if (userContext.isAPIKey()) {
                // if we support rate limiting, run it against the key. RateLimitHelper decides whether to enforce limiting or not
                if (Settings.loadT0SystemSettingFromT0AsBoolean(APISettingHidden.apiRateLimiterEnabled) &&
                        (userContext.isT0() || TenantFeatureStateEvaluator.getInstance().isFeatureVisible(APIPlugin.RATE_LIMITER_FEATURE, userContext.getTenantInfo().getID()))) {
                    RateLimitHelper.validate(userContext);
                }
            }
            return userContext;
        }

        // get the session ID and associate it to a userContext
        Cookie sidCookie = cookieMap.get(SID.toUpperCase());
        if (sidCookie != null) {
            String sID = sidCookie.getValue();
            UserContext userContext = AuthenticationHelper.getUserContextBySessionID(sID, AllowType.ANY, updateLastActivity);

            /* we use the session id to get the RID from the db, but if the payload does not
             * pass a header with a non "RID" value, error
             */
            String rID = requestContext.getHeaderString(RID);
            // The RID header must equal the RID stored with the session; a missing header and a
            // mismatched value produce distinct errors.
            if (rID == null) {
                throw new NotAuthorizedException(new Resource(APIPlugin.NAMESPACE, "error.rid.missingRID"));
            }

            if (!rID.equals(userContext.getRID())) {
                throw new NotAuthorizedException(new Resource(APIPlugin.NAMESPACE, "error.rid.invalidRID", new Object[]{rID}));
            }

            return userContext;
        }

        // oops, we don't have a sID or an apiKey
        throw new NotAuthorizedException(new Resource(APIPlugin.NAMESPACE, "error.missingCredentials"));
    }

    /**
     * Loops over the rights specified in the @RequiresRights annotation, if present, and cancels operation on failure
     *
     * @param userContext
     */
    private void checkRights(UserContext userContext) {
        Method method = resourceInfo.getResourceMethod();

        if (method != null && method.isAnnotationPresent(RequiresRights.class)) {
            RequiresRights requiresRightsAnnotation = method.getAnnotation(RequiresRights.class);

            // Every listed right must pass. An unknown right ID is rejected as invalid rather than
            // ignored, and an empty list checks nothing.
            for (String rightID : requiresRightsAnnotation.value()) {
                Rights right = Rights.getRight(rightID);
                if (right == null) {
                    throw new ForbiddenException(new Resource(APIPlugin.NAMESPACE, "error.invalidRight"));
                }

                if (!Security.can(userContext, right)) {
                    throw new ForbiddenException();
                }
            }
        }
    }

    /**
     * Compares rest annotations for @RequiresMicroservice and ensures the request and credentials match.
     * Sets the request property "com.pelsavio.ds.api.MicroservicePort" to validate the port on protected request annotations.
     *
     * @param requestContext
     * @param userContext
     */
    private UserContext checkRequiresMicroservice(ContainerRequestContext requestContext, UserContext userContext) {
        UserContext resultContext = userContext;
        int microservicesTomcatPort = ManagerGlobals.getMicroservicePort();

        // check if we're on microservice port
        if (servletRequest.getLocalPort() == microservicesTomcatPort) {
            // Later request handling reads this property to tell whether the call arrived on the
            // microservice port.
            requestContext.setProperty("com.pelsavio.ds.api.MicroservicePort", true);
            if (isDocGenerationEndpoint(requestContext.getUriInfo().getPath())) {
                synchronized (this) {
                    API.isMicroserviceCallSwagger = true;
                }
            }

            // check EoXS microservice
            if (resultContext != null && resultContext.isMicroserviceAPIKey() && resultContext.isT0()) {
                String tenantIdentifier = requestContext.getHeaderString("tenant");

                // A missing or empty header leaves the key's own T0 context unchanged.
                if (tenantIdentifier == null || StringUtils.isEmpty(tenantIdentifier)) {
                    // it's legal that a microservice can call an API without a tenant parameter.
                    // TODO: this probably means a T0-type request, but it's unclear.
                } else {
                    Method method = resourceInfo.getResourceMethod();

                    // check that the apikey is allowed to access the requested resource
                    if (method != null && method.isAnnotationPresent(RequiresT0.class)) {
                        throw new ForbiddenException(new Resource(APIPlugin.NAMESPACE, "error.primaryTenantOnly"));
                    }

                    // resolve identifier string to tenantInfo
                    TenantInfo tenantInfo = null;
                    Integer tenantID = null;
                    try {
                        // first attempt to resolve header as a numeric tenant ID
                        tenantID = Integer.valueOf(tenantIdentifier);

                        // numeric value of 0 == T0, currently allowed
                        if (tenantID == 0) {
                            return resultContext;
                        }
                    } catch (NumberFormatException e) {
                        // if we don't get a numeric value, tenant identifier doesn't need to be a numeric ID.
                        log.debug("Tenant header did not contain a valid numeric ID, trying as a GUID next", e);
                    }

                    try {
                        if (tenantID != null) {
                            tenantInfo = Tenants.getTenantInfo(tenantID);

                            // A null result is turned into TenantNotFoundException, so both the ID
                            // and the GUID lookup end in the same 404.
                            if (tenantInfo == null) {
                                throw new TenantNotFoundException("Cannot find tenant for ID=" + tenantID);
                            }
                        } else {
                            // not a numeric ID
                            tenantInfo = Tenants.getTenantInfo(tenantIdentifier);
                        }

                    } catch (TenantNotFoundException e) {
                        log.warn("Tenant impersonation failed: no tenant found with that ID or GUID", e);

                        // Lookup failures answer 404, not 403, so the response does not reveal
                        // whether the tenant exists.
                        throw new NotFoundException();
                    } catch (SQLException e) {
                        log.error("Could not get tenant info from ID or GUID", e);
                        throw new NotFoundException();
                    }

                    // Verify that the APIKey is allowed to access this service
                    Administrator.ServiceName service = null;
                    // The key's own database record decides which service it belongs to; a
                    // database error denies the request.
                    try (TNConnection c = resultContext.beginConnection()) {
                        Integer keyID = resultContext.getUserInfo().getID();
                        Administrator key = AdministratorPeer.retrieveByPK(keyID, c);
                        service = key.getService();
                    } catch (SQLException e) {
                        log.error("Could not get apikey info to determine service", e);
                        throw new ForbiddenException();
                    }

                    // update Microservice User Context to add TenantSystemContext based on TenantInfo if allowed
                    Resource errorMsg = new Resource(APIPlugin.NAMESPACE, "error.service.notAllowedToAccessTenantData");
                    // Only WORKLOAD_SECURITY keys may act for another tenant. The new context
                    // wraps the key's context together with that tenant's system context.
                    switch (service) {
                        case WORKLOAD_SECURITY:
                            try {
                                resultContext = new MicroserviceUserContext(resultContext, Tenants.getTenantSystemContext(tenantInfo));
                            } catch (Exception e) {
                                log.error("Could not load tenant context", e);
                                throw new ForbiddenException();
                            }
                            break;
                        default:
                            throw new ForbiddenException(errorMsg);
                    }
                }
            } else if (resultContext != null && resultContext.isAPIKey() && resultContext.isT0() && resourceInfo.getResourceMethod().isAnnotationPresent(MicroserviceException.class)) {
                // Unauthenticated workload security activation on Microservice port
            } else {
                // If above checks have not setup the UserContext and a microservice APIKey UserContext has been created, check validity of
                // service. Otherwise any legacy key or sID should return ForbiddenException.
                throw new ForbiddenException(new Resource(APIPlugin.NAMESPACE, "error.invalidPortAccess"));
            }
        } else {
            // if it's a microserviceAPIKey, but the port is bad, that's a ForbiddenException
            if (resultContext != null && resultContext.isMicroserviceAPIKey()) {
                if (resourceInfo.getResourceMethod().isAnnotationPresent(RequiresMicroservice.class)) {
                    throw new NotFoundException();
                } else {
                    throw new ForbiddenException(new Resource(APIPlugin.NAMESPACE, "error.invalidPortAccess"));
                }
            }

            requestContext.setProperty("com.pelsavio.ds.api.MicroservicePort", false);

            // The flag is touched only for the two doc-generation paths, so other requests never
            // change it.
            if (isDocGenerationEndpoint(requestContext.getUriInfo().getPath())) {
                synchronized (this) {
                    API.isMicroserviceCallSwagger = false;
                }
            }

            // microservice-only resources are hidden outside the microservice port
            if (resourceInfo.getResourceMethod().isAnnotationPresent(RequiresMicroservice.class)) {
                throw new NotFoundException();
            }
        }

        return resultContext;
    }

    private boolean isDocGenerationEndpoint(String endpoint) {
        // Exact match only; a prefix or a different case does not count.
        return "/swagger.json".equals(endpoint) || "/swagger.yaml".equals(endpoint);
    }

    /**
     * Checks for the @RequiresT0 annotation and denies access to secondary Tenants
     *
     * @param userContext
     */
    protected void checkRequiresT0(UserContext userContext) {
        int microservicesTomcatPort = ManagerGlobals.getMicroservicePort();
        Method method = resourceInfo.getResourceMethod();
        // The T0 restriction is not applied here on the microservice port or to
        // @RequiresMicroservice methods; tenant access for those is decided in
        // checkRequiresMicroservice.
        if (method != null &&
                method.isAnnotationPresent(RequiresT0.class) &&
                !userContext.isT0() &&
                servletRequest.getLocalPort() != microservicesTomcatPort &&
                !method.isAnnotationPresent(RequiresMicroservice.class)) {
            throw new ForbiddenException(new Resource(APIPlugin.NAMESPACE, "error.primaryTenantOnly"));
        }
    }

    /**
     * Checks for the @RequiresMT annotation and denies access to SMP
     */
    protected void checkRequiresMT() {
        Method method = resourceInfo.getResourceMethod();
        if (method != null && method.isAnnotationPresent(RequiresMultiTenant.class) && !isMultiTenantEnabled()) {
            throw new ForbiddenException(new Resource(APIPlugin.NAMESPACE, "error.multiTenantOnly"));
        }
    }

    public static boolean isMultiTenantEnabled() {
        // Every configuration type other than NONE counts as multi-tenant.
        int type = Settings.loadT0SystemSettingFromT0AsInt(SystemSettingEditable.systemMultiTenantConfigurationType);
        return MultiTenantConfigurationType.getType(type) != MultiTenantConfigurationType.NONE;
    }

    /**
     * Checks for the @RequiresBooleanFeatureFlag/s, @RequiresStringFeatureFlag/s and @RequiresIntFeatureFlag/s annotations and denies access depending on their values
     *
     * @param userContext
     */
    protected void checkFeatureFlags(UserContext userContext) {
        Method method = resourceInfo.getResourceMethod();
        if (method != null) {
            Resource errorMsg = new Resource(APIPlugin.NAMESPACE, "error.featureFlagDisabled");
            if (method.isAnnotationPresent(RequiresBooleanFeatureFlag.class) || method.isAnnotationPresent(RequiresBooleanFeatureFlags.class)) {
                // getAnnotationsByType returns both a single annotation and the entries of its
                // repeatable container, so one loop covers both. Every listed flag must match.
                RequiresBooleanFeatureFlag[] requiresFeatureFlags = method.getAnnotationsByType(RequiresBooleanFeatureFlag.class);
                for (RequiresBooleanFeatureFlag requiresFlag : requiresFeatureFlags) {
                    // Without a context no flag service is asked; the annotation's default value
                    // is compared with the required value, e.g. default false against required
                    // true always forbids.
                    boolean flagValue = userContext == null ?
                            requiresFlag.defaultValue() : FeatureFlagClient.instance().boolVariation(requiresFlag.flag().getKey(),
                                    userContext.getTenantInfo().getID(), requiresFlag.defaultValue());
                    if (flagValue != requiresFlag.requiredValue()) {
                        throw new ForbiddenException(errorMsg);
                    }
                }
            }

            if (method.isAnnotationPresent(RequiresStringFeatureFlag.class) || method.isAnnotationPresent(RequiresStringFeatureFlags.class)) {
                RequiresStringFeatureFlag[] requiresFeatureFlags = method.getAnnotationsByType(RequiresStringFeatureFlag.class);
                for (RequiresStringFeatureFlag requiresFlag : requiresFeatureFlags) {
                    String flagValue = userContext == null ?
                            requiresFlag.defaultValue() : FeatureFlagClient.instance().stringVariation(requiresFlag.flag().getKey(),
                            userContext.getTenantInfo().getID(), requiresFlag.defaultValue());
                    // The evaluated value is the receiver here, so a string default that fails the
                    // comparison denies access just as a remote value would.
                    if (!flagValue.equals(requiresFlag.requiredValue())) {
                        throw new ForbiddenException(errorMsg);
                    }
                }
            }

            if (method.isAnnotationPresent(RequiresIntFeatureFlag.class) || method.isAnnotationPresent(RequiresIntFeatureFlags.class)) {
                RequiresIntFeatureFlag[] requiresFeatureFlags = method.getAnnotationsByType(RequiresIntFeatureFlag.class);
                for (RequiresIntFeatureFlag requiresFlag : requiresFeatureFlags) {
                    int flagValue = userContext == null ? requiresFlag.defaultValue() :
                            FeatureFlagClient.instance().intVariation(requiresFlag.flag().getKey(), userContext.getTenantInfo().getID(), requiresFlag.defaultValue());
                    if (flagValue != requiresFlag.requiredValue()) {
                        throw new ForbiddenException(errorMsg);
                    }
                }
            }
        }
    }
}
