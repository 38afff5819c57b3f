/*
 * JAXB response carrying the id of the new tenant, and a null id is left out of the XML.
 */
package com.pelsavio.ds.platform.rest.object.tenant;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "createTenantResponse")
public class CreateTenantResponse {

	private Integer tenantID;

	public Integer getTenantID() {
		return tenantID;
	}

	public void setTenantID(Integer tenantID) {
		this.tenantID = tenantID;
	}
}
