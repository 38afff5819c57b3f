/*
 * Servlet filter that makes every request name its API version in the api-version header and
 * forwards it to the servlet path under that version prefix. The allowed range is worked out once
 * per class, from registered servlets named API-v followed by a number and then narrowed by the
 * minimum and maximum version system settings; it lives in static fields shared by all instances
 * and guarded by a lock and a volatile flag. A missing, malformed or out-of-range header gets a
 * 400 JSON reply and a metrics event instead of being forwarded. init must run before doFilter
 * because the range is read through the stored FilterConfig.
 */
package com.pelsavio.ds.api;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.APIEvent;
import com.dranotix.manager.core.db.ClientSession;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.util.APIMetrics;
import com.pelsavio.ds.api.extensions.APILogThread;
import com.pelsavio.ds.api.extensions.BaseMetricsFilter;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VersionRouterFilter implements Filter {

    private FilterConfig config;
    /**
     * Requires a v followed by a number with no leading zero: v1 and v12 match, while v0, v01, V2
     * and 3 do not.
     */
    private static final Pattern VERSION_REGEX = Pattern.compile("^v[1-9][0-9]*$");
    /**
     * Read without the lock in doFilter; being volatile, a true value also makes the earlier
     * writes to minAPIVersion and maxAPIVersion visible.
     */
    private static volatile boolean isVersionRangeRetrieved = false;
    /**
     * Starts at the extreme values so the first API servlet found sets both bounds.
     */
    private static int minAPIVersion = Integer.MAX_VALUE;
    private static int maxAPIVersion = 0;

    private static final Lock versionRetrieverLock = new ReentrantLock();

    /*
     * This needs to be executed only once to initialise the min and max API versions from the registered servlets.
     * So if it has been executed by one thread, it is not necessary for other threads to execute it again. Using lock for the same.
     */
    private static void retrieveAvailableAPIVersionRange(FilterConfig config)
    {
        // The flag is checked again under the lock because several threads can pass the unlocked
        // check in doFilter at once; only the first one scans.
        versionRetrieverLock.lock();
        try
        {
            if(isVersionRangeRetrieved)
            {
                return;
            }
            final ServletContext servletContext = config.getServletContext();
            final Map<String, ? extends ServletRegistration> servletRegistrations = servletContext.getServletRegistrations();
            for (final String servletName : servletRegistrations.keySet())
            {
                // The text after the five-character API-v prefix is parsed as the version: API-v3
                // gives 3.
                if (servletName.startsWith("API-v"))
                {
                    final int versionNum = Integer.parseInt(servletName.substring(5));
                    minAPIVersion = versionNum < minAPIVersion ? versionNum : minAPIVersion;
                    maxAPIVersion = versionNum > maxAPIVersion ? versionNum : maxAPIVersion;
                }
            }
            // The settings can only raise the minimum and lower the maximum: servlets API-v2,
            // API-v5 and API-v8 give 2 to 8, and settings of 3 and 6 narrow that to 3 to 6. With
            // no API servlets the minimum takes the setting and the maximum stays 0.
            if (minAPIVersion < Settings.loadT0SystemSettingFromT0AsInt(APISettingHidden.apiVersionMinimum))
            {
                minAPIVersion = Settings.loadT0SystemSettingFromT0AsInt(APISettingHidden.apiVersionMinimum);
            }
            if (maxAPIVersion > Settings.loadT0SystemSettingFromT0AsInt(APISettingHidden.apiVersionMaximum))
            {
                maxAPIVersion = Settings.loadT0SystemSettingFromT0AsInt(APISettingHidden.apiVersionMaximum);
            }
            // Set last, after both bounds are written, so a thread that sees true also sees the
            // final range.
            isVersionRangeRetrieved = true;
        }
        finally
        {
            versionRetrieverLock.unlock();
        }
    }

    private void error(ServletRequest req, ServletResponse res, String responseBody) throws IOException
    {
        // The message is placed inside a JSON object, giving a body of the form {"message":"..."}.
        responseBody = "{\"message\":\""+responseBody+"\"}";
        HttpServletResponse response = (HttpServletResponse)res;
        // Clears anything already buffered so the reply holds only the 400 status, JSON type and
        // this body.
        response.reset();
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        response.setContentType("application/json");
        response.getOutputStream().write(responseBody.getBytes());
        // Runs after the status is set so the event records 400 through response.getStatus().
        publishMetricsOnError((HttpServletRequest)req, (HttpServletResponse)res);
    }

    /**
     * Records a REST API event for a rejected request, working out the tenant GUID from an API key
     * header or, without one, from the session ID. Every exception is caught so a metrics failure
     * never changes the error reply already written.
     */
    private void publishMetricsOnError(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            // Requests whose URL the metrics check does not accept publish nothing.
            if (!BaseMetricsFilter.checkIfMetricsRequired(request.getRequestURL().toString()))
            {
                return;
            }
            String tenantGUID = "";
            Boolean isMicroserviceTenant = null;
            UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
            if (request.getHeader("api-secret-key") != null)
            {
                // A microservice key reports the tenant flag as false with an empty GUID; a
                // microservice tenant reports true with the GUID from its tenant info.
                if (userContext != null && userContext.isMicroserviceAPIKey())
                {
                    isMicroserviceTenant = false;
                }
                else if (userContext != null && userContext.isMicroserviceTenant())
                {
                    tenantGUID = userContext.getTenantInfo().getTenantGUID();
                    isMicroserviceTenant = true;
                }
                else
                {
                    // Key format is tenantGUID:keyID:secret; take the tenant GUID from the first part
                    String apiKey = request.getHeader("api-secret-key");
                    String[] parts = apiKey.split(":");
                    // Only a key of exactly three parts with a non-empty first part gives a GUID:
                    // t1:k1:s1 gives t1, while t1:k1 or :k1:s1 give an empty string.
                    tenantGUID = (parts.length == 3 && !parts[0].isEmpty()) ? parts[0] : "";
                }
            }
            else
            {
                String sessionID = null;
                Cookie[] cookies = request.getCookies();
                // The sID cookie is preferred; the sID request parameter is only consulted when no
                // such cookie exists.
                Cookie sessionCookie = cookies == null ? null : Arrays.stream(cookies).filter(cookie -> cookie.getName().equals("sID")).findFirst().orElse(null);
                if (sessionCookie != null)
                {
                    sessionID = sessionCookie.getValue();
                }
                else
                {
                    sessionID = request.getParameter("sID");
                }
                if (sessionID != null)
                {
                    // An unknown session leaves the GUID empty rather than failing.
                    final String guid = ClientSession.getTenantGUIDFromSID(sessionID);
                    if (guid != null)
                    {
                        tenantGUID = guid;
                    }
                }
            }
            String userAgent = request.getHeader("user-agent");
            APIMetrics.publish(APIEvent.ApiType.REST.getValue(), request.getMethod(), tenantGUID, request.getRequestURI(),
                    0L, response.getStatus(), APIEvent.AuthorizationType.UNKNOWN, userAgent, null, 0, null, APIMetrics.getRequestPort(request), APIMetrics.isMicroservicePort(request), isMicroserviceTenant);
        }
        catch(Exception ex)
        {
            //Want to continue without failing
            try
            {
                // Failing to log the warning is swallowed too, so this method never throws to its
                // caller.
                APILogThread.warn("Could not publish api event. " + ex.getMessage(), null, Tenants.getT0SystemContext());
            }
            catch (Exception ignored)
            {
            }
        }
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws java.io.IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest)req;

        // Cheap unlocked check so that, once the range is known, requests skip the lock entirely.
        if(!isVersionRangeRetrieved)
        {
            retrieveAvailableAPIVersionRange(config);
        }

        final String versionHeader = request.getHeader("api-version");

        // Each branch either writes an error or forwards; chain.doFilter is never called, so no
        // request continues down the original chain.
        if(versionHeader == null)
        {
            error(req, res, String.format("Missing 'api-version' request header. Please set this header with the a value of a supported API version. The minimum supported version is 'v%d'. The maximum supported version is 'v%d'.", minAPIVersion, maxAPIVersion));

        }
        else if(!VERSION_REGEX.matcher(versionHeader).matches())
        {
            error(req, res, String.format("Invalid 'api-version' request header. Please make sure this header value starts with 'v' followed by a number. For example, 'v%d'. The minimum supported version is 'v%d'. The maximum supported version is: 'v%d'.", maxAPIVersion, minAPIVersion, maxAPIVersion));
        }
        else
        {
            // The regex has already ensured only digits follow the v, so v4 parses to 4.
            final int versionNum = Integer.parseInt(versionHeader.substring(1));
            if (versionNum < minAPIVersion || versionNum > maxAPIVersion)
            {
                error(req, res, String.format("Invalid 'api-version' request header. Version '%s' does not exist or is not supported. The minimum supported version is 'v%d'. The maximum supported version is 'v%d'.", versionHeader, minAPIVersion, maxAPIVersion));
            }
            else
            {
                // A header of v4 with servlet path /computers forwards to /v4/computers, relative
                // to the context.
                final String versionedUrl = "/" + versionHeader + request.getServletPath();
                final RequestDispatcher dispatcher = request.getRequestDispatcher(versionedUrl);
                dispatcher.forward(req, res);
            }
        }
    }

    public void destroy()
    {
    }

    /**
     * Stored for the first doFilter call, which reads the servlet registrations through it.
     */
    public void init(FilterConfig config) {
        this.config=config;
    }

}
