/*
 * First half of API request timing. When the apiMetricsEnabled setting is on, it records the
 * current time as a request property before resource matching, and MetricsResponseFilter reads
 * that property back to compute the duration. With the setting off nothing is stored.
 */
package com.pelsavio.ds.platform.rest.ext;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.ext.Provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Provider
@PreMatching
public class MetricsRequestFilter implements ContainerRequestFilter
{

    protected static final Log log = LogFactory.getLog( MetricsRequestFilter.class );

    @Override
    public void filter( ContainerRequestContext requestContext ) throws IOException
    {
        // first lets check to see if this is turned on
        if( !Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.apiMetricsEnabled) )
        {
            return;
        }

         // set the start time
        requestContext.setProperty( "ds.api.metrics.start.time", System.currentTimeMillis() );
    }

}
