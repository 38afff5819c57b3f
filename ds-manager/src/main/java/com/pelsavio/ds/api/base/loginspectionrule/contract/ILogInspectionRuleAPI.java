/*
 * Declares the JAX-RS contract for the log inspection rule resource. It offers a collection path
 * that lists every rule, a search sub-path, and creation by POST to the collection. Describe,
 * modify and delete are addressed by a numeric rule ID. Every operation reads and writes JSON and
 * receives the servlet request through @Context, which gives an implementation access to headers
 * and caller details. The Swagger annotations describe the API, including the api-version header
 * and the default 200 and 403 responses shared by all operations. RequiresRights marks the three
 * operations that change rules.
 */
package com.pelsavio.ds.api.base.loginspectionrule.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule;
import com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRules;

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

@Path("loginspectionrules")
@Produces({"application/json"})
@Consumes({"application/json"})
@Api(tags={"Log Inspection Rules"}, authorizations={@Authorization("DefaultAuthentication")})
@ApiImplicitParams({@ApiImplicitParam(name="api-version", value="The version of the api being called.", dataType="string", paramType="header", required=true)})
@ApiResponses({@ApiResponse(code=200, message="Request is successful."), @ApiResponse(code=403, message="Not authorized to view log inspection rules.")})
public abstract interface ILogInspectionRuleAPI
{
  // Takes no filter and returns the whole rule collection; unlike create, modify and delete it
  // carries no RequiresRights value.
  @GET
  @ApiOperation(value="List Log Inspection Rules", notes="Lists all log inspection rules.", responseHeaders={@ResponseHeader(name="X-DSM-Version", description="Version of the DSM which responded to the API call.", response=String.class)})
  public abstract LogInspectionRules listLogInspectionRules(@Context HttpServletRequest request)
    throws Exception;
  
  // Uses POST on the literal search segment so the filter travels as a JSON body; the literal path
  // keeps it apart from create, which is also a POST but on the collection path itself.
  @POST
  @Path("search")
  @ApiOperation(value="Search Log Inspection Rules", notes="Search for log inspection rules using optional filters.", responseHeaders={@ResponseHeader(name="X-DSM-Version", description="Version of the DSM which responded to the API call.", response=String.class)})
  public abstract LogInspectionRules searchLogInspectionRules(@Context HttpServletRequest request, @ApiParam(name="searchFilter", value="A collection of options used to filter the search results.") SearchFilter searchFilter)
    throws Exception;
  
  // A POST on the bare collection path is creation; the body holds the settings of the new rule,
  // and the method is tagged with the right string for creating rules.
  @RequiresRights({"com.pelsavio.ds.loginspection:canCreateNewLogInspectionRules"})
  @POST
  @ApiOperation(value="Create a Log Inspection Rule", notes="Create a new log inspection rule.", responseHeaders={@ResponseHeader(name="X-DSM-Version", description="Version of the DSM which responded to the API call.", response=String.class)})
  @ApiResponses({@ApiResponse(code=403, message="Not authorized to create log inspection rules.")})
  public abstract LogInspectionRule createLogInspectionRule(@Context HttpServletRequest request, @ApiParam(name="logInspectionRule", value="The settings of the new log inspection rule.", required=true) LogInspectionRule logInspectionRule)
    throws Exception;
  
  // The regex limits the ID segment to digits, so a path like loginspectionrules/abc matches no
  // operation here, and loginspectionrules/search is never read as an ID; a digit string too large
  // for Integer, such as 9999999999, fails the path parameter conversion.
  @GET
  @Path("{logInspectionRuleID : \\d+}")
  @ApiOperation(value="Describe a Log Inspection Rule", notes="Describe a log inspection rule by ID.", responseHeaders={@ResponseHeader(name="X-DSM-Version", description="Version of the DSM which responded to the API call.", response=String.class)})
  @ApiResponses({@ApiResponse(code=404, message="The log inspection rule does not exist.")})
  public abstract LogInspectionRule describeLogInspectionRule(@Context HttpServletRequest request, @PathParam("logInspectionRuleID") @ApiParam("The ID number of the log inspection rule to describe.") Integer logInspectionRuleID)
    throws Exception;
  
  // Modification uses POST on the ID path rather than PUT, and per its notes any field left unset
  // in the body keeps its stored value, so the body acts as a partial update.
  @POST
  @RequiresRights({"com.pelsavio.ds.loginspection:canEditLogInspectionRuleProperties"})
  @Path("{logInspectionRuleID : \\d+}")
  @ApiOperation(value="Modify a Log Inspection Rule", notes="Modify a log inspection rule by ID. Any unset elements will be left unchanged.", responseHeaders={@ResponseHeader(name="X-DSM-Version", description="Version of the DSM which responded to the API call.", response=String.class)})
  @ApiResponses({@ApiResponse(code=403, message="Not authorized to modify log inspection rules or the requested modification is not permitted."), @ApiResponse(code=404, message="The log inspection rule does not exist.")})
  public abstract LogInspectionRule modifyLogInspectionRule(@Context HttpServletRequest request, @PathParam("logInspectionRuleID") @ApiParam("The ID number of the log inspection rule to modify.") Integer logInspectionRuleID, @ApiParam(name="logInspectionRule", value="The settings of the log inspection rule to modify.", required=true) LogInspectionRule logInspectionRule)
    throws Exception;
  
  // Returns nothing on success; the 403 response is added to the class-level defaults, and unlike
  // describe and modify no 404 response is documented.
  @RequiresRights({"com.pelsavio.ds.loginspection:canDeleteLogInspectionRules"})
  @DELETE
  @Path("{logInspectionRuleID : \\d+}")
  @ApiOperation(value="Delete a Log Inspection Rule", notes="Delete a log inspection rule by ID.", responseHeaders={@ResponseHeader(name="X-DSM-Version", description="Version of the DSM which responded to the API call.", response=String.class)})
  @ApiResponses({@ApiResponse(code=403, message="Not authorized to delete log inspection rules.")})
  public abstract void deleteLogInspectionRule(@Context HttpServletRequest request, @PathParam("logInspectionRuleID") @ApiParam("The ID number of the log inspection rule to delete.") Integer logInspectionRuleID)
    throws Exception;
}
