/*
 * Deprecated POST at integration/registerService that takes a ServiceInfo as XML or JSON, with no
 * session parameter. Its void return makes JAX-RS answer 204, so no text/plain body is ever
 * written.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.serviceregister.ServiceInfo;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path(value = "integration")
@Deprecated
public interface IServiceRegisterAPI {
   @POST
   @Path(value = "registerService")
   @Consumes(value = {"application/xml", "application/json"})
   @Produces(value = {"text/plain"})
   public void registerServiceUrlAndAPIKey(ServiceInfo serviceInfo) throws Exception;
}
