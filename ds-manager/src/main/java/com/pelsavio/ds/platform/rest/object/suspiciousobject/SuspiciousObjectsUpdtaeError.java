package com.pelsavio.ds.platform.rest.object.suspiciousobject;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The body of the error response when the suspicious objects list could not be updated from its source.
 */
@XmlRootElement(name = "SuspiciousObjectsUpdtaeError")
public class SuspiciousObjectsUpdtaeError {

	private String error;

	@XmlElement(required = true)
	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
