package com.pelsavio.ds.platform.rest.object.suspiciousobject;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The body of the error response when the suspicious objects list could not be sent to the agents.
 */
@XmlRootElement(name = "SuspiciousObjectsDeployError")
public class SuspiciousObjectsDeployError {

	private String error;

	@XmlElement(required = true)
	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
