/*
 * Turns a ValidationException into a 400 Bad Request whose message is localized for the caller.
 * The locale comes from the UserContext stored as a request attribute, falls back to the global
 * default locale when that attribute is absent, and is passed to the exception's getMessage.
 */
package com.pelsavio.ds.api.extensions;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.pelsavio.ds.api.utils.ErrorMessageUtility;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

public class ValidationExceptionMapper implements ExceptionMapper<ValidationException> {
	@Context private HttpHeaders headers;
	@Context private HttpServletRequest request;
	
	@Override
	public Response toResponse(ValidationException exception) {
		UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		Locale locale = (userContext == null) ? Globals.get().getT0DefaultLocale() : userContext.getLocale();
		return ErrorMessageUtility.createResponse(Response.Status.BAD_REQUEST, exception.getMessage(locale), headers);
	}
	
}
