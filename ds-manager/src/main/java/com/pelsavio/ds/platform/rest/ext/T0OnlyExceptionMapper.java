/*
 * Answers a T0OnlyException with a 403 Forbidden error. The text is not the exception's message
 * but a string looked up from the core resource bundle, in the locale of the provider the
 * exception carries.
 */
package com.pelsavio.ds.platform.rest.ext;

import com.dranotix.commoncore.resources.ResourceManager;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.rest.T0OnlyException;
import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class T0OnlyExceptionMapper implements ExceptionMapper<T0OnlyException>
{
    @Context
    private HttpHeaders headers;

    @Override
    public Response toResponse(T0OnlyException t0OnlyException)
    {
    	
    	ITimeZoneAndLocaleProvider provider = t0OnlyException.getProvider();
		// The locale comes from the exception's provider, not from the request headers.
		ResourceManager rm = ResourceManager.getInstance(provider.getLocale(), CoreNamespace.CNS);
        return ErrorMessageUtility.createResponse(Status.FORBIDDEN, rm.getString("error.tenant.userNotAllowed"), headers);
    }
}
