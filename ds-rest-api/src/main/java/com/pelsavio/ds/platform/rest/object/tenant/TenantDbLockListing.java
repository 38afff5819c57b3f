/*
 * Wraps a list of TenantDbLockElement under the JAXB root "tenantDbLockListing". The list from the
 * constructor or setter is stored as the same reference, not copied.
 */
package com.pelsavio.ds.platform.rest.object.tenant;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "tenantDbLockListing")
public class TenantDbLockListing {

	private List<TenantDbLockElement> tenants;

	public TenantDbLockListing() {
	}

	public TenantDbLockListing(List<TenantDbLockElement> tenants) {
		this.tenants = tenants;
	}
	
	/**
	 * Each list entry is written as a repeated "tenants" element; a null list produces no such
	 * element.
	 */
	@XmlElement(name = "tenants")
	public List<TenantDbLockElement> getTenants() {
		return tenants;
	}

	public void setTenants(List<TenantDbLockElement> tenants) {
		this.tenants = tenants;
	}
}
