/*
 * JAXB root element "tenantDatabaseServerListing" wrapping a list of TenantDatabaseServerElement
 * entries, and the list is stored as passed, not copied.
 */
package com.pelsavio.ds.platform.rest.object.mt.tenantdb;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "tenantDatabaseServerListing")
public class TenantDatabaseServerListing {

	private List<TenantDatabaseServerElement> tenantDatabaseServers;

	public TenantDatabaseServerListing() {
	}

	public TenantDatabaseServerListing(List<TenantDatabaseServerElement> tenantDatabaseServers) {
		this.tenantDatabaseServers = tenantDatabaseServers;
	}

	/**
	 * Each entry marshals as its own tenantDatabaseServer element directly under the root, with no
	 * wrapper element, and a null list emits none.
	 */
	@XmlElement(name = "tenantDatabaseServer")
	public List<TenantDatabaseServerElement> getTenantDatabaseServers() {
		return tenantDatabaseServers;
	}

	public void setTenantDatabaseServers(List<TenantDatabaseServerElement> tenantDatabaseServers) {
		this.tenantDatabaseServers = tenantDatabaseServers;
	}

}
