/*
 * Declares one deprecated PUT endpoint, systemsetting/Plugin, which takes an XML or JSON system
 * update request and returns plain text. The capitalized path segment must be matched exactly as
 * written.
 */
package com.pelsavio.ds.platform.rest.internal.api;

import com.pelsavio.ds.platform.rest.internalobject.host.UpdateSystemRequest;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("systemsetting")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Deprecated
public interface ISystemSettingAPI {
    @PUT
    @Path("Plugin")
    @Produces({MediaType.TEXT_PLAIN})
    public String updatePlugin(UpdateSystemRequest updateSystemRequest) throws Exception;
}
