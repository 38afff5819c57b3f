/*
 * Checked exception that carries validation errors for several modified objects as a map from an
 * integer key to a list of message resources. Unlike APIException, it carries no HTTP status and
 * builds no message of its own.
 */
package com.pelsavio.ds.api.exceptions;

import com.pelsavio.ds.platform.objects.Resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModifyObjectsValidationException extends Exception {

	protected final static Log log = LogFactory.getLog(ModifyObjectsValidationException.class);
	private static final long serialVersionUID = 1L;

	/**
	 * The empty HashMap is replaced by whatever the constructor receives, even null, and the
	 * getter returns that same map.
	 */
	private Map<Integer, List<Resource>> modifyObjectsExceptionResources = new HashMap<>();
	
	
	public ModifyObjectsValidationException(Map<Integer, List<Resource>> modifyObjectsExceptionResources) {
		this.modifyObjectsExceptionResources = modifyObjectsExceptionResources;
	}
	
	public Map<Integer, List<Resource>> getModifyObjectsExceptionResources(){
		return this.modifyObjectsExceptionResources;
	}

}
