/*
 * Declares the deprecated license resource. It adds and reads activation codes and license
 * information for one module by number, describes license status, updates activation codes and
 * lists license info by module name. The module-number calls and listLicenseInfo take the session
 * from the sID query parameter. The two calls on the bare license path read the sID cookie
 * instead.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.AddActivationCodeResponse;
import com.pelsavio.ds.platform.rest.object.DescribeLicenseStatusResponse;
import com.pelsavio.ds.platform.rest.object.UpdateLicenseActivationCodesRequest;
import com.pelsavio.ds.platform.rest.object.util.LicenseInfoElement;
import com.pelsavio.ds.platform.rest.object.util.ListLicenseResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("license")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Deprecated
public interface ILicenseAPI {
	// moduleNumber is a primitive int query parameter, so omitting it binds 0 rather than null.
	// The activation code also travels in the query string.
	@POST
	@Path("addActivationCode")
	AddActivationCodeResponse addActivationCode(
			@QueryParam("moduleNumber") int moduleNumber,
			@QueryParam("activationCode") String activationCode,
			@QueryParam("sID") String sessionID) throws Exception;

	// Overrides the class-level XML/JSON output with plain text, answering the code as a bare
	// string.
	@GET
	@Path("retrieveActivationCode")
	@Produces(MediaType.TEXT_PLAIN)
	String retrieveActivationCode(
			@QueryParam("moduleNumber") int moduleNumber,
			@QueryParam("sID") String sessionID) throws Exception;

	// Answers a single LicenseInfoElement for the given module number, serialized as XML or JSON
	// per the class-level setting.
	@GET
	@Path("retrieveLicenseInfo")
	LicenseInfoElement retrieveLicenseInfo(
			@QueryParam("moduleNumber") int moduleNumber,
			@QueryParam("sID") String sessionID) throws Exception;

	// describeLicenseStatus and updateLicenseActivationCodes both sit on the bare license path and
	// are told apart by GET versus POST. In the update call, update is a boxed Boolean and is null
	// when absent.
	@GET
	@Produces("application/json")
	DescribeLicenseStatusResponse describeLicenseStatus(@CookieParam("sID") String sessionID) throws Exception;

	// Adds the activation codes of the body, after a license update from the license server when
	// update is true, and answers the resulting license status.
	@POST
	@Consumes("application/json")
	@Produces("application/json")
	DescribeLicenseStatusResponse updateLicenseActivationCodes(
			@CookieParam("sID") String sessionID,
			UpdateLicenseActivationCodesRequest updateLicenseActivationCodesRequest,
			@QueryParam("update") Boolean update) throws Exception;

	// The license information of every module, or only of the named one.
	@GET
	@Path("listLicenseInfo")
	@Produces("application/json")
	ListLicenseResponse listLicenseInfo(
			@QueryParam("sID") String sessionID,
			@QueryParam("module") String module) throws Exception;
}
