/*
 * Declares the REST contract for certificates under the path "certificates": list them, add one
 * from a PEM body, describe or delete one by numeric ID, and fetch the certificate served at an
 * HTTPS URL. Every operation exchanges JSON and gets the servlet request through @Context, so an
 * implementation can read attributes that earlier request handling attached. The Swagger
 * annotations only document the operations. Add and delete also carry @RequiresRights names; list,
 * describe and target carry none.
 */
package com.pelsavio.ds.api.base.certificate.contract;

import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.certificate.objects.Certificate;
import com.pelsavio.ds.api.base.certificate.objects.Certificates;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.ResponseHeader;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * Annotations at class level apply to every operation: JSON in both directions, a required
 * api-version header in the Swagger docs, and a documented 200 response that each method can add
 * to.
 */
@Path("certificates")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = "Certificates", authorizations = @Authorization(value = "DefaultAuthentication"))
@ApiImplicitParams(@ApiImplicitParam(name = "api-version", value = "The version of the api being called.", required = true, dataType = "string", paramType = "header"))
@ApiResponses(@ApiResponse(code = 200, message = "Request is successful."))
public interface ICertificateAPI {

    /**
     * A GET on the collection path itself. No rights annotation, so no right name is attached to
     * listing.
     */
    @GET
    @ApiOperation(
            value = "List Certificates",
            notes = "List all SSL certificates.",
            responseHeaders = {
                @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
            }
    )
    public Certificates listCertificates(
            @Context HttpServletRequest request
    ) throws Exception;

    /**
     * A POST on the collection path. The JSON body becomes the Certificate argument, and the right
     * name is attached only to this operation and delete.
     */
    @POST
    @RequiresRights("canCreateNewSSLCertificates")
    @ApiOperation(
            value = "Add a Certificate",
            notes = "Add a certificate to Deep Security Manager.",
            responseHeaders = {
                @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
            }
    )
    @ApiResponses({
        // One 400 code covers two cases, a PEM that will not parse and a certificate that is
        // already stored. Callers tell them apart only by the error resource in the body.
        @ApiResponse(code = 400, message = "The certificate is invalid or the requested certificate already exists."),
            @ApiResponse(code = 403, message = "Not authorized to add certificates.")
    })
    public Certificate addCertificate(
            @Context HttpServletRequest request,
            @ApiParam(name = "certificate", required = true) Certificate certificate
    ) throws Exception;

    /**
     * The \d+ pattern means only all-digit segments reach this method. A literal segment such as
     * "target" does not match it and goes to the method at the end of the interface instead.
     */
    @GET
    @ApiOperation(
            value = "Describe a Certificate",
            notes = "Describe a certificate by ID.",
            responseHeaders = {
                @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
            }
    )
    @Path("{certificateID : \\d+}")
    @ApiResponses(@ApiResponse(code = 404, message = "The certificate does not exist."))
    public Certificate describeCertificate(
            @Context HttpServletRequest request,
            @ApiParam("The ID number of the certificate to describe.") @PathParam(value = "certificateID") Integer certificateID
    ) throws Exception;

    /**
     * Uses the same all-digit path template as describe, but for DELETE. A void JAX-RS resource
     * method answers 204 No Content, which matches the documented code.
     */
    @DELETE
    @RequiresRights("canDeleteSSLCertificates")
    @ApiOperation(
            value = "Delete a Certificate",
            notes = "Delete a certificate by ID.",
            responseHeaders = {
                @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
            }
    )
    @Path("{certificateID : \\d+}")
    @ApiResponses({
        @ApiResponse(code = 204, message = "Request is successful."),
            @ApiResponse(code = 403, message = "Not authorized to delete certificates.")
    })
    public void deleteCertificate(
            @Context HttpServletRequest request,
            @ApiParam("The ID number of the certificate to delete.") @PathParam(value = "certificateID") Integer certificateID
    ) throws Exception;

    /**
     * A GET on certificates/target?URL=... that reads a certificate from a remote server rather
     * than from storage. Unlike the other operations it documents no version response header, and
     * it uses 400, not 404, when no certificate is found.
     */
    @GET
    @ApiOperation(value = "Retrieve a Certificate by URL",
            notes = "Retrieve a certificate by URL"
    )
    @Path("target")
    @ApiResponses(@ApiResponse(code = 400, message = "The certificate does not exist."))
    public Certificate targetCertificate(
            @Context HttpServletRequest request,
            @ApiParam(value = "The URL of the certificate to describe", required = true) @QueryParam("URL") String targetUrl
    ) throws Exception;

}
