/*
 * JAXB request body that pairs a request id, passed up to WebServiceRequest, with the
 * TenantDatabaseServerElement to create.
 */
package com.pelsavio.ds.platform.rest.object.mt.tenantdb;

import com.pelsavio.ds.platform.rest.object.WebServiceRequest;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "createTenantDatabaseServerRequest")
public class CreateTenantDatabaseServerRequest extends WebServiceRequest {

	private TenantDatabaseServerElement tenantDatabaseServerElement;

	/**
	 * JAXB uses this no-argument constructor when unmarshalling, and all fields start null.
	 */
	public CreateTenantDatabaseServerRequest() {
	}

	public CreateTenantDatabaseServerRequest(String requestId, TenantDatabaseServerElement tenantDatabaseServerElement) {
		super(requestId);
		// The element is stored by reference, so later changes to that object show up in this
		// request.
		this.tenantDatabaseServerElement = tenantDatabaseServerElement;
	}

	public TenantDatabaseServerElement getTenantDatabaseServerElement() {
		return tenantDatabaseServerElement;
	}

	public void setTenantDatabaseServerElement(TenantDatabaseServerElement tenantDatabaseServerElement) {
		this.tenantDatabaseServerElement = tenantDatabaseServerElement;
	}

}
