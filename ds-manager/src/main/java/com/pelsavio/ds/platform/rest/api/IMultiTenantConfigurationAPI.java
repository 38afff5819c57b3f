package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.mt.configuration.MultiTenantConfigurationElement;
import com.pelsavio.ds.platform.rest.object.mt.configuration.UpdateMultiTenantConfigurationRequest;
import com.pelsavio.ds.platform.rest.object.mt.configuration.UpdateMultiTenantConfigurationResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * The multi-tenant configuration of the manager: turning multi-tenant mode on with its activation
 * code and license mode, and reading it back.
 */
@Path("multitenantconfiguration")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public interface IMultiTenantConfigurationAPI {

    // The session ID is carried in the request body.
    @POST
    UpdateMultiTenantConfigurationResponse setMultiTenantConfiguration(UpdateMultiTenantConfigurationRequest updateMultiTenantConfigurationRequest) throws Exception;

    @GET
    MultiTenantConfigurationElement getMultiTenantConfiguration(@QueryParam("sID") String sID) throws Exception;
}
