/*
 * Base unchecked exception for API errors that pairs a localized message resource with the HTTP
 * status to report. The text is built on demand by getMessage(Locale). The no-argument getMessage,
 * getLocalizedMessage and toString each use the default locale from Globals, and the first two
 * also log a warning. Subclasses fix the status and often supply a default resource key.
 */
package com.pelsavio.ds.api.exceptions;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.Locale;

import javax.ws.rs.core.Response.StatusType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class APIException extends RuntimeException {
	
	protected final static Log log = LogFactory.getLog(APIException.class);
	
	private static final long serialVersionUID = 1L;

	private final Resource resource;
	private final StatusType statusType;
	
	public APIException(Resource resource, StatusType statusType, Throwable cause) {
		super(cause);
		this.resource = resource;
		this.statusType = statusType;
	}
	
	public Resource getResource() {
		return this.resource;
	}
	
	public StatusType getStatusType() {
		return this.statusType;
	}
	
	/**
	 * The cause fills the resource's single format argument: an empty string when there is no
	 * cause, and the locale-aware text for a nested APIException or ValidationException, so a
	 * chain is rendered in one locale. Any other cause gives its plain getMessage. The result is
	 * trimmed.
	 */
	public String getMessage(Locale locale) {
		Throwable cause = this.getCause();
		if(cause == null)
			return this.resource.addFormatObjects(new Object[]{""}).getString(locale).trim();
		else if(cause instanceof APIException) {
			APIException exception = (APIException)cause;
			return this.resource.addFormatObjects(new Object[]{exception.getMessage(locale)}).getString(locale).trim();
		} else if(cause instanceof ValidationException) {
			ValidationException exception = (ValidationException)cause;
			return this.resource.addFormatObjects(new Object[]{exception.getMessage(locale)}).getString(locale).trim();
		}
		else
			return this.resource.addFormatObjects(new Object[]{cause.getMessage()}).getString(locale).trim();
	}

	@Override
	@Deprecated
	public String getLocalizedMessage() {	
		log.warn("getLocalizedMessage called: " + this.resource.getKey());
		return getMessage(Globals.get().getT0DefaultLocale());
	}
	
	@Override
	@Deprecated
	public String getMessage() {
		// The warning names the resource key, so calls that ignore the caller's locale can be
		// traced to a specific error.
		log.warn("getMessage called: " + this.resource.getKey());		
		return getMessage(Globals.get().getT0DefaultLocale());
	}
	
	@Override
	@Deprecated
	public String toString() {			
		String s = getClass().getName();
	    String message = getMessage(Globals.get().getT0DefaultLocale());
	    return message != null ? (s + ": " + message) : s;
	}
}
