/*
 * Publishes one API metrics event per response when apiMetricsEnabled is on and the path doesn't
 * start with an ignored prefix. It works out the session ID, with the cookie taking precedence
 * over the query parameter, then the tenant GUID, the authorization type and the user agent. It
 * computes the elapsed time from the start time stored by MetricsRequestFilter and passes all of
 * this, with method, path, status and port details, to APIMetrics.publish. Exceptions after the
 * settings check are logged as warnings and do not reach the response.
 */
package com.pelsavio.ds.platform.rest.ext;

import com.dranotix.manager.core.db.APIEvent;
import com.dranotix.manager.core.db.ClientSession;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.util.APIMetrics;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Provider
@PreMatching
public class MetricsResponseFilter implements ContainerResponseFilter
{

    @Context
    private HttpServletRequest httpRequest;
    
    protected static final Log log = LogFactory.getLog( MetricsResponseFilter.class );
    
    /**
     * Requests whose path begins with any of these prefixes produce no event. Because the test is
     * startsWith, "/sessions" is skipped as well as "/session".
     */
    private static String[] ignoredPrefixArray = { 
            "/statusbar",
            "/newsfeed",
            "/session"
    };
    
    @Override
    public void filter( ContainerRequestContext requestContext, ContainerResponseContext responseContext ) throws IOException
    {
        // first lets check to see if this is turned on
        if( !Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.apiMetricsEnabled) )
        {
            return;
        }
        
        try
        {
            UriInfo uriInfo = requestContext.getUriInfo();
            for (String prefix: ignoredPrefixArray)
            {
                if (uriInfo.getPath().startsWith(prefix))
                {
                    return;
                }
            }
            
            MultivaluedMap<String, String> parameterMap = uriInfo.getQueryParameters();
            
            // The query sID is read first and then replaced by an sID cookie when one exists, so
            // the cookie takes precedence when both are present.
            String sessionID = parameterMap.getFirst("sID");
            APIEvent.AuthorizationType authorizartionType = APIEvent.AuthorizationType.UNKNOWN;
            String tenantGUID = "";
            
            Map<String, Cookie> cookieMap = requestContext.getCookies();
            Cookie sessionCookie = cookieMap.get("sID");
            if (sessionCookie != null)
            {
                sessionID = sessionCookie.getValue();                
            }
            
            // Any session ID marks the call as SID-authorized, even when no tenant GUID is found;
            // tenantGUID then stays "".
            if (sessionID != null)
            {
                authorizartionType = APIEvent.AuthorizationType.SID;
                String guid = ClientSession.getTenantGUIDFromSID(sessionID);
                if (guid != null)
                {
                    tenantGUID = guid;
                }
            }
            
            MultivaluedMap<String, String> headers = requestContext.getHeaders();
            String userAgent = null;
            if (headers.containsKey("user-agent"))
            {
                userAgent = headers.getFirst("user-agent");
            }
            
            // An api-secret-key header sets the authorization type to APIKEY, even when a session
            // ID was found.
            if (headers.containsKey("api-secret-key"))
            {
                authorizartionType = APIEvent.AuthorizationType.APIKEY;
                
                String apiKey = headers.getFirst("api-secret-key");
                
                // The key is split on ':'. With two parts, the tenant GUID from the session (or
                // "") is kept; with three parts, the first part becomes the tenant GUID, so
                // "g1:x:y" gives "g1" and ":x:y" gives "". split drops trailing empty parts, so
                // "a:b:" counts as two parts. Any other count throws SecurityException, which the
                // outer catch logs, and no event is published.
                String[] parts = apiKey.split(":");
                try 
                {
                    switch (parts.length)
                    {
                        case 2:
                            break;
                        case 3: /* the first part is taken as the tenant GUID */
                            tenantGUID = parts[0].isEmpty() ? "" : parts[0];
                            break;
                        default:
                            throw new SecurityException("Invalid API Key");
                    }
                }
                catch (NumberFormatException ex)
                {
                    throw new SecurityException("Invalid API Key");
                }
            }

            long duration = 0;
            // Null when the request filter stored no start time, in which case 0 is reported. For
            // example, a start of 1000 and a current time of 1250 give 250 ms.
            Long startTime = (Long)requestContext.getProperty("ds.api.metrics.start.time");
            if (startTime != null)
            {
                duration = System.currentTimeMillis() - startTime;
            }
            
            // Event fields this filter doesn't know are passed as null; the port and the
            // microservice flag are read from the servlet request.
            APIMetrics.publish( 
                    APIEvent.ApiType.LEGACY_REST.getValue(),
                    requestContext.getMethod(),
                    tenantGUID,
                    uriInfo.getRequestUri().getPath(),
                    duration,
                    responseContext.getStatus(),
                    authorizartionType,
                    userAgent,
                    null,
                    null,
                    null,
                    APIMetrics.getRequestPort( this.httpRequest ),
                    APIMetrics.isMicroservicePort( this.httpRequest ),
                    null );
        }
        catch (Exception ex)
        {
            // Only the exception message is logged, not the stack trace.
            log.warn("Could not publish api event. " + ex.getMessage());
        }
    }

}
