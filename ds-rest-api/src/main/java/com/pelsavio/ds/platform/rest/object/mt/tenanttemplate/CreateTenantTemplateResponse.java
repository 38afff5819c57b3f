/*
 * Empty JAXB response that marshals to a bare createTenantTemplateResponse root element.
 */
package com.pelsavio.ds.platform.rest.object.mt.tenanttemplate;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "createTenantTemplateResponse")
public class CreateTenantTemplateResponse {

}
