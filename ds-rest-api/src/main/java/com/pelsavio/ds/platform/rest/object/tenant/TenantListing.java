/*
 * JAXB root element "tenantListing" wrapping a list of TenantElement entries.
 */
package com.pelsavio.ds.platform.rest.object.tenant;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "tenantListing")
public class TenantListing {

	private List<TenantElement> tenants;

	public TenantListing() {
	}

	public TenantListing(List<TenantElement> tenants) {
		this.tenants = tenants;
	}

	/**
	 * Each tenant marshals as its own repeated tenants element under the root with no wrapper
	 * element, and a null list emits none.
	 */
	@XmlElement(name = "tenants")
	public List<TenantElement> getTenants() {
		return tenants;
	}

	public void setTenants(List<TenantElement> tenants) {
		this.tenants = tenants;
	}

}
