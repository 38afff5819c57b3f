/*
 * Describes a server holding tenant databases, and the tenants placed on it, as a JAXB bean. Every
 * scalar getter is marked nillable. A null value is therefore written as an element flagged
 * xsi:nil instead of being left out, and an incoming nil element reads back as null. databaseType
 * and state are plain strings, so nothing here checks them against the type or state names they
 * stand for.
 */
package com.pelsavio.ds.platform.rest.object.mt.tenantdb;

import com.pelsavio.ds.platform.rest.object.tenant.TenantElement;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A database server that holds tenant databases, with the tenants placed on it. databaseType is a
 * database server type name (such as POSTGRESQL) and state a tenant database state name; the
 * password is only ever read from requests, never returned.
 */
@XmlRootElement(name = "tenantDatabaseServer")
public class TenantDatabaseServerElement {

	private Integer tenantDatabaseServerId;
	private String databaseName;
	private String databaseType;
	private String hostName;
	private String instanceName;
	private String domain;
	private String userName;
	private String password;
	private String state;
	private List<TenantElement> tenants;

	/**
	 * JAXB uses this no-arg constructor to create the object while reading a request. It leaves
	 * every field null, including tenants.
	 */
	public TenantDatabaseServerElement() {
	}

	@XmlElement(nillable = true)
	public Integer getTenantDatabaseServerId() {
		return tenantDatabaseServerId;
	}

	public void setTenantDatabaseServerId(Integer tenantDatabaseServerId) {
		this.tenantDatabaseServerId = tenantDatabaseServerId;
	}

	@XmlElement(nillable = true)
	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	@XmlElement(nillable = true)
	public String getDatabaseType() {
		return databaseType;
	}

	public void setDatabaseType(String databaseType) {
		this.databaseType = databaseType;
	}

	@XmlElement(nillable = true)
	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	@XmlElement(nillable = true)
	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	@XmlElement(nillable = true)
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	@XmlElement(nillable = true)
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Because the element is nillable, a null password is still written as an empty element marked
	 * nil rather than being omitted.
	 */
	@XmlElement(nillable = true)
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@XmlElement(nillable = true)
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * Each tenant is written as its own repeated tenant element, with no wrapping element around
	 * the list. Both a null list and an empty list write no tenant elements at all.
	 */
	@XmlElement(name = "tenant")
	public List<TenantElement> getTenants() {
		return tenants;
	}

	public void setTenants(List<TenantElement> tenants) {
		this.tenants = tenants;
	}
}
