/*
 * Converts a ModifyObjectsValidationException into a 400 Bad Request whose body lists, for each
 * object ID the exception reports, the validation messages localized for the caller. The locale
 * comes from the request's UserContext and falls back to the T0 default locale.
 */
package com.pelsavio.ds.api.extensions;

import com.pelsavio.ds.api.exceptions.ModifyObjectsValidationException;
import com.pelsavio.ds.api.message.error.ErrorBodies;
import com.pelsavio.ds.api.message.error.ModifyObjectsError;
import com.pelsavio.ds.api.utils.ErrorMessageUtility;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * Mapper for ModifyObjectsValidationException. 
 * Returns a 400 error with a list of ModifyObjectsError and their respective validation errors
 *
 */
public class ModifyObjectsValidationExceptionMapper implements ExceptionMapper<ModifyObjectsValidationException> {
	@Context
    private HttpHeaders headers;
	
	@Context
	private HttpServletRequest request;
	
    @Override
    public Response toResponse(ModifyObjectsValidationException e) {
        Map<Integer, List<Resource>> modifyCollectionsExceptionResources = e.getModifyObjectsExceptionResources();
        
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        Locale locale 		= (context == null) ? Globals.get().getT0DefaultLocale() : context.getLocale();
        
        ErrorBodies errorBodies = new ErrorBodies();
        // One ModifyObjectsError is added per map key, in the map's iteration order; an empty map
        // still yields a 400 with an empty ErrorBodies.
        for (Integer id : modifyCollectionsExceptionResources.keySet()) {
            List<Resource> invalidSettingResources = modifyCollectionsExceptionResources.get(id);
            
            List<String> messages = new ArrayList<String>();
            // Each Resource is rendered in the chosen locale, so an ID mapped to two resources,
            // say ID 3, becomes one entry with ID 3 and two message strings.
            for (Resource errorResource : invalidSettingResources) {
            	String errorMessage = errorResource.getString(locale);
            	messages.add(errorMessage); 
            }
            
            ModifyObjectsError modifyCollectionError = new ModifyObjectsError();
            modifyCollectionError.withID(id).withMessages(messages);
            errorBodies.add(modifyCollectionError);
        }

        // Unlike most mappers here, the body is the ErrorBodies object rather than a single
        // message string.
        return ErrorMessageUtility.createResponse(Response.Status.BAD_REQUEST, errorBodies, headers);
    }
}
