/*
 * Adds deprecation headers to responses from resource classes annotated @Deprecated. Each such
 * response gets a Deprecation header, holding either the DeprecatedOn value or "true". It may also
 * get Link headers: a localized documentation link with rel "deprecation" when LinkDeprecation is
 * present, and a successor-version link when LinkSuccessorVersion is present. To localize the
 * documentation link, the filter looks up the caller's session from the sID cookie or query
 * parameter. Any failure in that lookup falls back to English instead of failing the response.
 */
package com.pelsavio.ds.platform.rest.ext;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.platform.api.annotations.DeprecatedOn;
import com.pelsavio.ds.platform.api.annotations.LinkDeprecation;
import com.pelsavio.ds.platform.api.annotations.LinkSuccessorVersion;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Provider
@PreMatching
public class DeprecatedResponseFilter implements ContainerResponseFilter
{
    
    protected static final Log log = LogFactory.getLog( DeprecatedResponseFilter.class );
    
    private static final String DEPRECATION = "Deprecation";
    private static final String LINK = "Link";
    private static final String SID = "sID";
    
    @Context
    private ResourceInfo resourceInfo;
    
    @Context
    private HttpServletRequest servletRequest;

    public DeprecatedResponseFilter()
    {
    }

    public DeprecatedResponseFilter( ResourceInfo resourceInfo, HttpServletRequest servletRequest )
    {
        this.resourceInfo = resourceInfo;
        this.servletRequest = servletRequest;
    }

    @Override
    public void filter( ContainerRequestContext requestContext,
            ContainerResponseContext responseContext ) throws IOException
    {
        // getResourceClass can return null, for example when no resource method matched the
        // request, so the null check comes before the annotation lookup.
        Class<?> resourceClass = this.resourceInfo.getResourceClass();
        if( resourceClass != null
                && resourceClass.isAnnotationPresent( Deprecated.class ) )
        {
            // The DeprecatedOn value becomes the header value; without that annotation the header
            // is simply "true".
            if( resourceClass.isAnnotationPresent( DeprecatedOn.class ) )
                responseContext.getHeaders().add( DEPRECATION,
                        resourceClass.getAnnotation( DeprecatedOn.class ).value() );
            else
                responseContext.getHeaders().add( DEPRECATION, "true" );
            
            if( resourceClass.isAnnotationPresent( LinkDeprecation.class ) )
            {
                // get a resource manager based on the user's locale
                // default to English
                Locale locale = Locale.ENGLISH;
                // The session lookup is best effort: any exception is logged, English stays the
                // locale, and the deprecation headers are still added.
                try
                {
                    UserContext userContext = getUserContextBySId( requestContext );
                    if( userContext != null ) {
                        locale = userContext.getLocale();
                    }
                }
                catch( Exception e )
                {
                    log.error( "Couldn't get userContext for deprecated REST request, ", e);
                }
                ResourceManager rm =
                        ManagerGlobals.getCoreRM( locale );

                // get the resource using the resource key defined at the annotation
                String documentationLink = rm.getString( resourceClass.getAnnotation( LinkDeprecation.class )
                        .value() );
                // If the key resolves to some address X, the header value becomes <X>;
                // rel="deprecation".
                String linkHeader = String.format( "<%s>; rel=\"deprecation\"", documentationLink );
                responseContext.getHeaders().add( LINK, linkHeader );
            }
            
            // Both Link headers are added rather than set, so a class with both annotations sends
            // two Link values.
            if( resourceClass.isAnnotationPresent( LinkSuccessorVersion.class ) )
            {
                String link = String.format( "<%s>; rel=\"successor-version\"", resourceClass.getAnnotation( LinkSuccessorVersion.class)
                        .value() );
                responseContext.getHeaders().add( LINK, link );
            }
        }
    }
    
    /**
     * Returns the user context for the request's session ID, or null when neither source carries
     * one. The cookie wins over the query parameter. Both names are matched regardless of case, so
     * "SID" or "sid" also count.
     */
    private UserContext getUserContextBySId( ContainerRequestContext requestContext ) throws Exception
    {
        // Try the sID cookie first, matching the name case-insensitively
        Map<String, Cookie> cookieMap = new HashMap<String, Cookie>();
        // Names are upper-cased into a new map; if two cookies differ only in case, the one put
        // last wins.
        if( requestContext.getCookies() != null )
        {
            requestContext.getCookies().forEach((k,v) -> {
                Cookie cookie = cookieMap.put(k.toUpperCase(), v);
            });
        }
        Cookie sidCookie = cookieMap.get(SID.toUpperCase());
        if (sidCookie != null)
        {
            String sID = sidCookie.getValue();
            // Any exception from Security.getUserContext propagates to filter, which catches and
            // logs it.
            UserContext userContext = Security.getUserContext( sID, AllowType.ANY, false );
            return userContext;
        }

        MultivaluedMap<String, String> uppercaseQueryParams = new MultivaluedHashMap<>();
        // Each parameter's value list is copied under its upper-cased name, and getFirst then uses
        // only the first value of the sID parameter.
        if( requestContext.getUriInfo().getQueryParameters() != null )
        {
            requestContext.getUriInfo().getQueryParameters().forEach(( k, v ) -> {
                List<String> list = uppercaseQueryParams.put( k.toUpperCase(), v );
            });
        }
        String sidParamValue = uppercaseQueryParams.getFirst( SID.toUpperCase() );
        if (sidParamValue != null) {
            UserContext userContext = Security.getUserContext( sidParamValue, AllowType.ANY, false );
            return userContext;
        }

        // Returning null leaves the caller on its English default.
        return null;
    }

}
