package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.mt.tenanttemplate.CreateTenantTemplateRequest;
import com.pelsavio.ds.platform.rest.object.mt.tenanttemplate.CreateTenantTemplateResponse;
import com.pelsavio.ds.platform.rest.object.mt.tenanttemplate.TenantTemplateElement;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * The tenant template that new tenants are created from: which tenant it was made from and when,
 * and making it again from a tenant.
 */
@Path("tenanttemplate")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public interface ITenantTemplateAPI {

    @GET
    TenantTemplateElement getTenantTemplate(@QueryParam("sID") String sID) throws Exception;

    // The session ID is carried in the request body.
    @POST
    CreateTenantTemplateResponse createTenantTemplate(CreateTenantTemplateRequest tenantTemplateRequest) throws Exception;
}
