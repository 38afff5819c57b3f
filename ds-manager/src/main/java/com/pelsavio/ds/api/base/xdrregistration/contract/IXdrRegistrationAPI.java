/*
 * Declares the JAX-RS contract for the xdrregistrations resource: create, list, describe and
 * delete registrations, all in JSON. Routing comes from the JAX-RS path and method annotations,
 * while the Swagger annotations only document the API, including the api-version header and the
 * response codes. Create and delete are the only operations marked
 * RequiresRights("canEditSettings"); list and describe carry no such mark. Each method gets the
 * servlet request through @Context, and an existing registration is addressed by the numeric id in
 * its path.
 */
package com.pelsavio.ds.api.base.xdrregistration.contract;

import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.xdrregistration.objects.XdrRegistration;
import com.pelsavio.ds.api.base.xdrregistration.objects.XdrRegistrations;
import com.pelsavio.ds.xdr.provision.exception.ProvisionBaseException;
import com.pelsavio.ds.xdr.provision.exception.XDRProvisionException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("xdrregistrations")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(
    tags = {"XDR Registration", "DSM_SWAGGER_DOC_TYPE:CONTROLLED_BY_FEATURE_FLAG"},
    authorizations = { @Authorization("DefaultAuthentication") }
)
@ApiImplicitParams(
    value = {
        @ApiImplicitParam(
            name = "api-version",
            value = "The version of the api being called.",
            dataType = "string",
            paramType = "header",
            required = true)
    }
)
@ApiResponses(
    value = {}
)
public interface IXdrRegistrationAPI {
    // A POST to the collection root binds the body to descriptor and returns the created
    // registration as the 200 body. Database and provisioning failures leave the method as the
    // declared checked exceptions.
    @POST
    @RequiresRights("canEditSettings")
    @ApiOperation(value = "Create an XDR Registration", notes = "Create an XDR registration.")
    @ApiResponses(
        value = {
            @ApiResponse(code = 200, message = "Request is successful.", response = XdrRegistration.class),
            @ApiResponse(code = 400, message = "The request is invalid."),
            @ApiResponse(code = 403, message = "Not authorized to create XDR registration."),
            @ApiResponse(code = 503, message = "XDR service platform or Deep Security Manager is unavailable.")
        }
    )
    XdrRegistration createXdrRegistration(
        @Context HttpServletRequest servletRequest,
        @ApiParam(value = "Information about the XDR registration to create.", required = true) XdrRegistration descriptor
    ) throws SQLException, XDRProvisionException;

    @GET
    @ApiOperation(value = "List XDR Registrations", notes = "Lists all XDR registrations.")
    @ApiResponses(
        value = {
            @ApiResponse(code = 200, message = "Request is successful.", response = XdrRegistrations.class)
        }
    )
    XdrRegistrations listXdrRegistrations(@Context HttpServletRequest servletRequest) throws SQLException;

    // The \\d+ template routes only all-digit ids here: xdrregistrations/42 matches, while
    // xdrregistrations/abc never reaches this method.
    @GET
    @Path("{xdrRegistrationID : \\d+}")
    @ApiOperation(value = "Describe an XDR Registration", notes = "Describe an XDR registration.")
    @ApiResponses(
        value = {
            @ApiResponse(code = 200, message = "Request is successful.", response = XdrRegistration.class),
            @ApiResponse(code = 404, message = "The XDR registration information does not exist.")
        }
    )
    XdrRegistration describeXdrRegistration(
        @Context HttpServletRequest servletRequest,
        @ApiParam(value = "The ID number of the XDR registration to describe.") @PathParam("xdrRegistrationID") Long xdrRegistrationID
    ) throws SQLException;

    // A void return gives an empty 204 on success, which matches the declared code. If force is
    // absent, @DefaultValue makes forceDeletion false rather than null. A supplied value goes
    // through Boolean's String parsing, so force=yes also yields false and only a case-insensitive
    // true turns forced deletion on.
    @DELETE
    @Path("{xdrRegistrationID : \\d+}")
    @RequiresRights("canEditSettings")
    @ApiOperation(value = "Delete an XDR Registration", notes = "Delete an XDR registration.", code = 204)
    @ApiResponses(
        value = {
            @ApiResponse(code = 204, message = "Request is successful."),
            @ApiResponse(code = 400, message = "The request is invalid."),
            @ApiResponse(code = 403, message = "Not authorized to delete XDR registration."),
            @ApiResponse(code = 409, message = "XDR service platform is out of sync with Deep Security Manager.")
        }
    )
    void deleteXdrRegistration(
        @Context HttpServletRequest servletRequest,
        @ApiParam(value = "The ID number of the XDR registration to delete.") @PathParam("xdrRegistrationID") Long xdrRegistrationID,
        @ApiParam(value = "Set to true to force the deletion of the XDR registration regardless of the status of the deletion with the XDR provider.") @DefaultValue("false") @QueryParam("force") Boolean forceDeletion
    ) throws SQLException, ProvisionBaseException;
}
