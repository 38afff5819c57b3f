/*
 * Carries one tenant's database lock record as the JAXB root element "tenantdblock". Every
 * property is a String or a nullable Integer with a plain getter and setter, and no value is
 * checked or converted. With no access annotation, JAXB binds the public getter/setter pairs, so
 * each property marshals as a child element of the same name.
 */
package com.pelsavio.ds.platform.rest.object.tenant;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "tenantdblock")
public class TenantDbLockElement {
	
	/**
	 * Integer rather than int, so a tenant ID that was never set stays null and is left out of the
	 * XML instead of appearing as 0.
	 */
	private Integer tenantID;
	private String lockRequested;
	private String lockDescription;
	private String lockClient;
	private String lockStatus;
	private Integer numActive;
	/**
	 * Kept as free text; nothing here parses it or enforces a date format, so whatever string the
	 * caller sets is written out unchanged.
	 */
	private String timeOfRequest;
	/**
	 * Neither this value nor the timeout below is range-checked; null, zero or negative numbers
	 * are stored and marshalled as given.
	 */
	private Integer lockDelayInSec;
	private Integer timeoutInSec;
	private String timeoutActions;
	private String extraInformation;
	
	public Integer getTenantID() {
		return tenantID;
	}
	public void setTenantID(Integer tenantID) {
		this.tenantID = tenantID;
	}
	public String getLockRequested() {
		return lockRequested;
	}
	public void setLockRequested(String lockRequested) {
		this.lockRequested = lockRequested;
	}
	public String getLockDescription() {
		return lockDescription;
	}
	public void setLockDescription(String lockDescription) {
		this.lockDescription = lockDescription;
	}
	public String getLockClient() {
		return lockClient;
	}
	public void setLockClient(String lockClient) {
		this.lockClient = lockClient;
	}
	public String getLockStatus() {
		return lockStatus;
	}
	public void setLockStatus(String lockStatus) {
		this.lockStatus = lockStatus;
	}
	public Integer getNumActive() {
		return numActive;
	}
	public void setNumActive(Integer numActive) {
		this.numActive = numActive;
	}
	public String getTimeOfRequest() {
		return timeOfRequest;
	}
	public void setTimeOfRequest(String timeOfRequest) {
		this.timeOfRequest = timeOfRequest;
	}
	public Integer getLockDelayInSec() {
		return lockDelayInSec;
	}
	public void setLockDelayInSec(Integer lockDelayInSec) {
		this.lockDelayInSec = lockDelayInSec;
	}
	public Integer getTimeoutInSec() {
		return timeoutInSec;
	}
	public void setTimeoutInSec(Integer timeoutInSec) {
		this.timeoutInSec = timeoutInSec;
	}
	public String getTimeoutActions() {
		return timeoutActions;
	}
	public void setTimeoutActions(String timeoutActions) {
		this.timeoutActions = timeoutActions;
	}
	public String getExtraInformation() {
		return extraInformation;
	}
	public void setExtraInformation(String extraInformation) {
		this.extraInformation = extraInformation;
	}
}
