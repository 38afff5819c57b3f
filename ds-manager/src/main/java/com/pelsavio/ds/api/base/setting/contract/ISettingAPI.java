package com.pelsavio.ds.api.base.setting.contract;

import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.setting.objects.SettingValue;
import com.pelsavio.ds.api.base.setting.objects.SystemSettings;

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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * System Setting REST API interface
 * 
 * Provide API interface to get, modify and reset system settings
 *
 */
@Path("systemsettings")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = {"System Settings"}, authorizations = {@Authorization(value = "DefaultAuthentication")})
@ApiImplicitParams(value = {
        @ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string",
                paramType = "header", required = true)})
@ApiResponses(value = {@ApiResponse(code = 200, message = "Request is successful."),
        @ApiResponse(code = 403, message = "Not authorized to view directory lists.")})
public interface ISettingAPI {

    /**
     * Returns a SystemSettings object representing all system settings.
     *
     * @param request
     *            the request context
     * @return SystemSettings the system settings object
     */
    @GET
    @RequiresRights("canViewSettings")
    @ApiOperation(value = "List System Settings", notes = "Lists all system settings.", responseHeaders =
            @ResponseHeader(name = "X-DSM-Version",  description = "Version of the DSM which responded to the API call.", response = String.class))
    public abstract SystemSettings listSystemSettings(@Context final HttpServletRequest request) throws Exception;

    /**
     * Modify system settings
     * 
     * @param request
     *            request context
     * @param settings
     *            system setting object
     * @return system settings after modification
     * @throws Exception
     *             API exception
     */
    @POST
    @RequiresRights("canEditSettings")
    @ApiOperation(value = "Modify System Settings", notes ="Modify the system settings. Any unset elements will " +
            "be left unchanged.", responseHeaders =
            @ResponseHeader(name = "X-DSM-Version",  description = "Version of the DSM which responded to the API call.", response = String.class))
    public SystemSettings modifySystemSettings(@Context final HttpServletRequest request,
                                        @ApiParam(name = "systemSettings", value = "The system settings to modify.", required = true)
                                        SystemSettings settings)
            throws Exception;

    /**
     * Describes the system setting with the given key
     *
     * @param request
     *            request context
     * @param key
     *            the key of the system setting
     * @return the value of the system setting
     */
    @GET
    @Path("{name}")
    @ApiOperation(value = "Describe a System Setting",
            notes = "Return the value for a system setting.", responseHeaders =
            @ResponseHeader(name = "X-DSM-Version",  description = "Version of the DSM which responded to the API call.", response = String.class))
    @ApiResponses(value = {@ApiResponse(code = 403, message = "Not authorized to view settings."),
            @ApiResponse(code = 404, message = "The setting does not exist.")})
    public abstract SettingValue describeSystemSetting(@Context final HttpServletRequest request,
                                                       @ApiParam(value = "The name of the system setting.")
                                                       @PathParam("name") final String key)
            throws Exception;

    /**
     * Modifies the value of the system setting with the given name
     *
     * @param request
     *            request context
     * @param name
     *            the name of the system setting
     * @param value
     *            the new value of the system setting
     * @return the value of the system setting
     */
    @POST
    @Path("{name}")
    @ApiOperation(value = "Modify a System Setting",
            notes = "Modify the value for a system setting.", responseHeaders =
            @ResponseHeader(name = "X-DSM-Version",  description = "Version of the DSM which responded to the API call.", response = String.class))
    @ApiResponses(value = {@ApiResponse(code = 403, message = "Not authorized to modify settings or the requested modification is not permitted."),
            @ApiResponse(code = 404, message = "The setting does not exist.")})
    public SettingValue modifySystemSetting(@Context final HttpServletRequest request,
                                            @ApiParam(value = "The name of the setting.")
                                            @PathParam("name") final String name,
                                            @ApiParam(name = "value", value = "The new value for the setting setting.", required = true)
                                            final SettingValue value)
            throws Exception;

    /**
     * Reset the value of the system setting with the given key
     *
     * @param request
     *            request context
     * @param key
     *            the key of the system setting
     * @return the value of the system setting
     */
    @DELETE
    @Path("{name}")
    @ApiOperation(value = "Reset a System Setting",
            notes = "Reset the value for a system setting.", responseHeaders =
            @ResponseHeader(name = "X-DSM-Version",  description = "Version of the DSM which responded to the API call.", response = String.class))
    @ApiResponses(value = {@ApiResponse(code = 403, message = "Not authorized to modify settings or the requested modification is not permitted."),
            @ApiResponse(code = 404, message = "The setting does not exist.")})
    public SettingValue resetSystemSetting(@Context final HttpServletRequest request,
                                           @ApiParam(value = "The name of the system setting.")
                                           @PathParam("name") final String key)
            throws Exception;

}
