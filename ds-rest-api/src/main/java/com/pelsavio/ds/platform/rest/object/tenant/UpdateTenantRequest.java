/*
 * JAXB request body that carries one TenantElement, with the request id handed up to
 * WebServiceRequest.
 */
package com.pelsavio.ds.platform.rest.object.tenant;

import com.pelsavio.ds.platform.rest.object.WebServiceRequest;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "updateTenantRequest")
public class UpdateTenantRequest extends WebServiceRequest {

	private TenantElement tenantElement;

	/**
	 * JAXB calls this no-argument constructor before setting tenantElement from the XML.
	 */
	public UpdateTenantRequest() {

	}

	/**
	 * Creates a request with data.
	 * 
	 * @param requestId
	 * @param tenantElement
	 */
	public UpdateTenantRequest(String requestId, TenantElement tenantElement) {
		super(requestId);
		// The element is stored by reference, and a null element is accepted.
		this.tenantElement = tenantElement;
	}

	public TenantElement getTenantElement() {
		return tenantElement;
	}

	public void setTenantElement(TenantElement tenantElement) {
		this.tenantElement = tenantElement;
	}

}
