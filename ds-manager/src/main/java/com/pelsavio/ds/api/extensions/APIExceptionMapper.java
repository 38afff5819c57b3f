/*
 * Turns an APIException into an HTTP error response whose status comes from the exception itself
 * and whose message is localized for the calling user.
 */
package com.pelsavio.ds.api.extensions;

import com.pelsavio.ds.api.exceptions.APIException;
import com.pelsavio.ds.api.utils.ErrorMessageUtility;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class APIExceptionMapper implements ExceptionMapper<APIException> {
	@Context
	private HttpHeaders headers;

	@Context
	private HttpServletRequest request;
	
	@Override
	public Response toResponse(APIException exception) {
		UserContext context 	= (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		// Requests without a UserContext attribute fall back to the T0 default locale, so the
		// message is still localized instead of failing on a null context.
		Locale locale			= (context == null) ? Globals.get().getT0DefaultLocale(): context.getLocale();
		Response.StatusType status 	= exception.getStatusType();
		String message			= exception.getMessage(locale);
		return ErrorMessageUtility.createResponse(status, message, headers);
	}
}
