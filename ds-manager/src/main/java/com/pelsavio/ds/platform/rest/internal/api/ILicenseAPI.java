/*
 * Declares one deprecated PUT endpoint, license/updateLicense, which takes a JSON request body and
 * answers in plain text. The implementation below replies with the string true or false.
 */
package com.pelsavio.ds.platform.rest.internal.api;

import com.pelsavio.ds.platform.rest.internalobject.license.UpdateLicenseRequest;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("license")
@Consumes({MediaType.APPLICATION_JSON})
@Deprecated
public interface ILicenseAPI {
    @PUT
    @Path("updateLicense")
    @Produces({MediaType.TEXT_PLAIN})
    public String updateLicense(UpdateLicenseRequest updateLicenseRequest) throws Exception;
}
