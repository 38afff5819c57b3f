/*
 * JAXB request body for creating a tenant: the TenantElement to create plus CreateTenantOptions,
 * with the request id passed up to WebServiceRequest.
 */
package com.pelsavio.ds.platform.rest.object.tenant;

import com.pelsavio.ds.platform.rest.object.WebServiceRequest;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "createTenantRequest")
public class CreateTenantRequest extends WebServiceRequest {

	/**
	 * Both fields are private and bound through the getter and setter pairs, and either may be
	 * null because no constructor checks them.
	 */
	private CreateTenantOptions createOptions;
	private TenantElement tenantElement;

	public CreateTenantRequest() {
	}

	public CreateTenantRequest(String requestId, CreateTenantOptions createOptions, TenantElement tenantElement) {
		super(requestId);
		this.createOptions = createOptions;
		this.tenantElement = tenantElement;
	}

	public CreateTenantOptions getCreateOptions() {
		return createOptions;
	}

	public void setCreateOptions(CreateTenantOptions createOptions) {
		this.createOptions = createOptions;
	}

	public TenantElement getTenantElement() {
		return tenantElement;
	}

	public void setTenantElement(TenantElement tenantElement) {
		this.tenantElement = tenantElement;
	}

}
