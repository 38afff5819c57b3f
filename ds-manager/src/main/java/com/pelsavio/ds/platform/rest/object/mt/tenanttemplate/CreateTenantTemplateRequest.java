/*
 * Carries one tenant ID on top of the session ID passed to WebServiceRequest, as a JAXB root
 * element.
 */
package com.pelsavio.ds.platform.rest.object.mt.tenanttemplate;

import com.pelsavio.ds.platform.rest.object.WebServiceRequest;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks for the tenant template to be made again from the given tenant.
 */
@XmlRootElement(name = "createTenantTemplateRequest")
public class CreateTenantTemplateRequest extends WebServiceRequest {

    private Integer tenantId;

    /**
     * JAXB needs this no-argument constructor to build the object when reading a request; it
     * leaves tenantId null.
     */
    public CreateTenantTemplateRequest() {
    }

    public CreateTenantTemplateRequest(String sessionId, Integer tenantId) {
        super(sessionId);
        this.tenantId = tenantId;
    }

    public Integer getTenantId() {
        return tenantId;
    }

    public void setTenantId(Integer tenantId) {
        this.tenantId = tenantId;
    }
}
