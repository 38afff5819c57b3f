/*
 * Exposes a single SAML service-provider configuration at service-provider/saml, with no ID in the
 * path: GET returns it and POST changes it. Both exchange JSON under the sID session cookie, and
 * their request and response types come from the identity-provider object package.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.samlidentityproviders.DescribeSAMLServiceProviderResponse;
import com.pelsavio.ds.platform.rest.object.samlidentityproviders.ModifySAMLServiceProviderRequest;
import com.pelsavio.ds.platform.rest.object.samlidentityproviders.ModifySAMLServiceProviderResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Produces(value = {"application/json"})
@Consumes(value = {"application/json"})
@Path(value = "service-provider/saml")
public interface ISAMLServiceProviderAPI {
   @GET
   public DescribeSAMLServiceProviderResponse describeSAMLServiceProvider(@CookieParam(value = "sID") String sessionId) throws Exception;

   @POST
   public ModifySAMLServiceProviderResponse modifySAMLServiceProvider(@CookieParam(value = "sID") String sessionId, ModifySAMLServiceProviderRequest request) throws Exception;
}
