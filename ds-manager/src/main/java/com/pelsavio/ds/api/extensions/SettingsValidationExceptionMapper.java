/*
 * Converts a SettingsValidationException into a 400 Bad Request whose body lists one SettingError
 * for each failed setting ID. Each message is resolved in the caller's locale, taken from the
 * UserContext request attribute, or in the global default locale when no user context is set.
 */
package com.pelsavio.ds.api.extensions;

import com.pelsavio.ds.api.exceptions.SettingsValidationException;
import com.pelsavio.ds.api.message.error.ErrorBodies;
import com.pelsavio.ds.api.message.error.SettingError;
import com.pelsavio.ds.api.utils.ErrorMessageUtility;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

public class SettingsValidationExceptionMapper implements ExceptionMapper<SettingsValidationException>{
	@Context private HttpHeaders headers;
	@Context private HttpServletRequest request;
	
	@Override
	public Response toResponse(SettingsValidationException exception) {
		Map<String, Resource> settingValidationExceptions = exception.getSettingValidationResources();
		
		UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		Locale locale = (userContext == null) ? Globals.get().getT0DefaultLocale() : userContext.getLocale();

		ErrorBodies errorBodies = new ErrorBodies();
		
		for(String settingsID : settingValidationExceptions.keySet()){
			Resource errorResource = settingValidationExceptions.get(settingsID);
			// A resource with no namespace is used by its raw key as the message; otherwise it is
			// looked up as a string for the chosen locale.
			String errorMessage = (errorResource.getNamespace() == null)?errorResource.getKey(): settingValidationExceptions.get(settingsID).getString(locale);
			SettingError sError = new SettingError();
			sError.withSetting(settingsID)
			      .withMessage(errorMessage.replace('"', '\''));
			errorBodies.add(sError);
		}
		
		return ErrorMessageUtility.createResponse(Response.Status.BAD_REQUEST, errorBodies, headers);
	}
}
