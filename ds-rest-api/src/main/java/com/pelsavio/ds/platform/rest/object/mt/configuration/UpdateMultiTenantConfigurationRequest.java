/*
 * JAXB request body that carries one MultiTenantConfigurationElement on top of whatever
 * WebServiceRequest holds, built either empty for unmarshalling or from a request id and the
 * element.
 */
package com.pelsavio.ds.platform.rest.object.mt.configuration;

import com.pelsavio.ds.platform.rest.object.WebServiceRequest;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "updateMultiTenantConfigurationRequest")
public class UpdateMultiTenantConfigurationRequest extends WebServiceRequest {

	private MultiTenantConfigurationElement multiTenantConfigurationElement;

	/**
	 * JAXB needs this no-argument constructor to create the object before filling it from XML.
	 */
	public UpdateMultiTenantConfigurationRequest() {
	}

	public UpdateMultiTenantConfigurationRequest(String requestId, MultiTenantConfigurationElement multiTenantConfigurationElement) {
		// Hands the request id to the WebServiceRequest constructor, and stores the element as
		// given, even if it is null.
		super(requestId);
		this.multiTenantConfigurationElement = multiTenantConfigurationElement;
	}

	public MultiTenantConfigurationElement getMultiTenantConfigurationElement() {
		return multiTenantConfigurationElement;
	}

	public void setMultiTenantConfigurationElement(MultiTenantConfigurationElement multiTenantConfigurationElement) {
		this.multiTenantConfigurationElement = multiTenantConfigurationElement;
	}

}
