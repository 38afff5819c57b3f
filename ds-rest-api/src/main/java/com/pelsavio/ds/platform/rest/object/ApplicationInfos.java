package com.pelsavio.ds.platform.rest.object;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Identifies the application that signs in through the web service: its name and version, the
 * server it runs on and an ID of its own for the request. They are kept with the session.
 */
@XmlRootElement(name = "applicationInfos")
public class ApplicationInfos {

	private String applicationName;
	private String applicationVersion;
	private String serverName;
	private String requestID;

	public String getApplicationName() {
		return applicationName;
	}
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	public ApplicationInfos withApplicationName(String applicationName) {
		this.applicationName = applicationName;
		return this;
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}
	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}
	public ApplicationInfos withApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
		return this;
	}

	public String getServerName() {
		return serverName;
	}
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	public ApplicationInfos withServerName(String serverName) {
		this.serverName = serverName;
		return this;
	}

	public String getRequestID() {
		return requestID;
	}
	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}
	public ApplicationInfos withRequestID(String requestID) {
		this.requestID = requestID;
		return this;
	}
}
