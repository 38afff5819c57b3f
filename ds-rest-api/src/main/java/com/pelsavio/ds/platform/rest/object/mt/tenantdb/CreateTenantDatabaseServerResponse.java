/*
 * JAXB response carrying the id of the created tenant database server.
 */
package com.pelsavio.ds.platform.rest.object.mt.tenantdb;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "createTenantDatabaseServerResponse")
public class CreateTenantDatabaseServerResponse {

	/**
	 * This is a boxed Integer, so an unset id stays null and is left out of the XML.
	 */
	private Integer tenantDatabaseServerId;

	public Integer getTenantDatabaseServerId() {
		return tenantDatabaseServerId;
	}

	public void setTenantDatabaseServerId(Integer tenantDatabaseServerId) {
		this.tenantDatabaseServerId = tenantDatabaseServerId;
	}

}
