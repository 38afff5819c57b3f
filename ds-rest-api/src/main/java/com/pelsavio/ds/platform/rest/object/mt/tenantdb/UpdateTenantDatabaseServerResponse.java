/*
 * Empty JAXB response that marshals to a bare updateTenantDatabaseServerResponse root element.
 */
package com.pelsavio.ds.platform.rest.object.mt.tenantdb;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "updateTenantDatabaseServerResponse")
public class UpdateTenantDatabaseServerResponse {

}
