/*
 * Maps SAML identity providers under identity-providers/saml to JAX-RS. The collection takes a
 * filtered list and creation by POST; a single provider ID takes describe, modify and delete.
 * Every call carries the session ID in the sID cookie and exchanges JSON.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.samlidentityproviders.CreateSAMLIdentityProviderRequest;
import com.pelsavio.ds.platform.rest.object.samlidentityproviders.CreateSAMLIdentityProviderResponse;
import com.pelsavio.ds.platform.rest.object.samlidentityproviders.DescribeSAMLIdentityProviderResponse;
import com.pelsavio.ds.platform.rest.object.samlidentityproviders.ListSAMLIdentityProvidersResponse;
import com.pelsavio.ds.platform.rest.object.samlidentityproviders.ModifySAMLIdentityProviderRequest;
import com.pelsavio.ds.platform.rest.object.samlidentityproviders.ModifySAMLIdentityProviderResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Produces(value = {"application/json"})
@Consumes(value = {"application/json"})
@Path(value = "identity-providers/saml")
public interface ISAMLIdentityProviderAPI {
   // Identifiers here are longs: Long for the optional list filter and long in the path, unlike
   // the int IDs of the other resources.
   @GET
   public ListSAMLIdentityProvidersResponse listSAMLIdentityProviders(@CookieParam(value = "sID") String sessionId, @QueryParam(value = "id") Long id, @QueryParam(value = "op") String op, @QueryParam(value = "maxItems") Integer maxItems) throws Exception;

   // Create and modify both use POST; the runtime picks between them by whether the path ends in a
   // provider ID.
   @POST
   public CreateSAMLIdentityProviderResponse createSAMLIdentityProvider(@CookieParam(value = "sID") String sessionId, CreateSAMLIdentityProviderRequest request) throws Exception;

   @GET
   @Path(value = "{samlIdentityProviderID}")
   public DescribeSAMLIdentityProviderResponse describeSAMLIdentityProvider(@CookieParam(value = "sID") String sessionId, @PathParam(value = "samlIdentityProviderID") long samlIdentityProviderId) throws Exception;

   @POST
   @Path(value = "{samlIdentityProviderID}")
   public ModifySAMLIdentityProviderResponse modifySAMLIdentityProvider(@CookieParam(value = "sID") String sessionId, @PathParam(value = "samlIdentityProviderID") long samlIdentityProviderId, ModifySAMLIdentityProviderRequest request) throws Exception;

   // A path ID that is not numeric or falls outside the long range fails conversion and yields
   // 404.
   @DELETE
   @Path(value = "{samlIdentityProviderID}")
   public void deleteSAMLIdentityProvider(@CookieParam(value = "sID") String sessionId, @PathParam(value = "samlIdentityProviderID") long samlIdentityProviderId) throws Exception;
}
