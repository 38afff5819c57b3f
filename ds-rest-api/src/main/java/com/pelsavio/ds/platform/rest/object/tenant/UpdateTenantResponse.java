/*
 * Empty JAXB response that marshals to a bare updateTenantResponse root element.
 */
package com.pelsavio.ds.platform.rest.object.tenant;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "updateTenantResponse")
public class UpdateTenantResponse {

}
