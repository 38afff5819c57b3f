/*
 * Holds login details for XML binding under the root element dsCredentials: tenant, user name,
 * password, application information, MFA code and an API key. Each field has a getter and setter,
 * which JAXB uses to read and write it. Each also has a with-method that sets the same field and
 * returns this, so an instance can be built in one chained expression.
 */
package com.pelsavio.ds.platform.rest.object;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "dsCredentials")
public class DSCredentials {

	/**
	 * Every field starts null and changes only through its setter or with-method, with no checks
	 * or defaults, so any unset value stays null.
	 */
	private String tenantName;
	private String userName;
	private String password;
	private ApplicationInfos applicationInfos;
	private String mfaCode;
	private String c1ApiKey;


	public String getTenantName() {
		return tenantName;
	}
	public void setTenantName(String tenantName) {
		this.tenantName = tenantName;
	}
	public DSCredentials withTenantName(String tenantName) {
		this.tenantName = tenantName;
		return this;
	}

	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public DSCredentials withUserName(String userName) {
		this.userName = userName;
		return this;
	}

	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public DSCredentials withPassword(String password) {
		this.password = password;
		return this;
	}

	public ApplicationInfos getApplicationInfos() {
		return applicationInfos;
	}
	public void setApplicationInfos(ApplicationInfos applicationInfos) {
		this.applicationInfos = applicationInfos;
	}
	public DSCredentials withApplicationInfos(ApplicationInfos applicationInfos) {
		this.applicationInfos = applicationInfos;
		return this;
	}

	public String getMfaCode() {
		return mfaCode;
	}

	public void setMfaCode(String mfaCode) {
		this.mfaCode = mfaCode;
	}

	public DSCredentials withMfaCode(String mfaCode) {
		this.mfaCode = mfaCode;
		return this;
	}

	/**
	 * The C1 API key.
	 */
	public String getC1ApiKey() {
		return c1ApiKey;
	}

	public void setC1ApiKey(String c1ApiKey) {
		this.c1ApiKey = c1ApiKey;
	}

	/**
	 * Returns this, so it can end a chain such as new
	 * DSCredentials().withUserName(u).withC1ApiKey(k).
	 */
	public DSCredentials withC1ApiKey(String c1ApiKey) {
		this.c1ApiKey = c1ApiKey;
		return this;
	}



}
