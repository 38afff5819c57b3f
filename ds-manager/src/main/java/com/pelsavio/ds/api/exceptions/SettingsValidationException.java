/*
 * Checked exception that carries setting validation failures as a map from a string key to a
 * message resource, with no HTTP status of its own.
 */
package com.pelsavio.ds.api.exceptions;

import com.pelsavio.ds.platform.objects.Resource;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SettingsValidationException extends Exception {
	
	protected final static Log log = LogFactory.getLog(SettingsValidationException.class);
	private static final long serialVersionUID = 1L;

	/**
	 * The constructor argument overwrites this empty map, and the getter returns that same map
	 * rather than a copy.
	 */
	private Map<String, Resource> settingExceptionResources = new HashMap<>();
	
	
	public SettingsValidationException(Map<String, Resource> settuingExceptionResources) {
		this.settingExceptionResources = settuingExceptionResources;
	}
	
	public Map<String, Resource> getSettingValidationResources(){
		return this.settingExceptionResources;
	}

}
