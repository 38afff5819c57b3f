/*
 * Declares the JAX-RS contract for software inventory drift under software-inventory/drift, at
 * three levels. The first covers all drift: the histogram, host groups, and the application and
 * computer lists. The second covers drift grouped by one application hash or one computer, and the
 * third covers single change records. Every method except the single-change lookup is a POST that
 * carries its criteria as a JSON body. Each grouped level pairs a read call with an action call
 * for review, and every request takes the session from the sID cookie.
 */
package com.pelsavio.ds.appcontrol.rest.api;

import com.pelsavio.ds.appcontrol.rest.object.drift.DescribeApplicationDriftRequest;
import com.pelsavio.ds.appcontrol.rest.object.drift.DescribeApplicationDriftResponse;
import com.pelsavio.ds.appcontrol.rest.object.drift.DescribeApplicationRequest;
import com.pelsavio.ds.appcontrol.rest.object.drift.DescribeApplicationResponse;
import com.pelsavio.ds.appcontrol.rest.object.drift.DescribeComputerDriftRequest;
import com.pelsavio.ds.appcontrol.rest.object.drift.DescribeComputerDriftResponse;
import com.pelsavio.ds.appcontrol.rest.object.drift.DescribeDriftDetailsResponse;
import com.pelsavio.ds.appcontrol.rest.object.drift.DescribeDriftRequest;
import com.pelsavio.ds.appcontrol.rest.object.drift.DescribeDriftResponse;
import com.pelsavio.ds.appcontrol.rest.object.drift.ListApplicationDriftRequest;
import com.pelsavio.ds.appcontrol.rest.object.drift.ListApplicationDriftResponse;
import com.pelsavio.ds.appcontrol.rest.object.drift.ListComputerDriftRequest;
import com.pelsavio.ds.appcontrol.rest.object.drift.ListComputerDriftResponse;
import com.pelsavio.ds.appcontrol.rest.object.drift.ListHostGroupsRequest;
import com.pelsavio.ds.appcontrol.rest.object.drift.ListHostGroupsResponse;
import com.pelsavio.ds.appcontrol.rest.object.drift.ReviewApplicationDriftRequest;
import com.pelsavio.ds.appcontrol.rest.object.drift.ReviewComputerDriftRequest;
import com.pelsavio.ds.appcontrol.rest.object.drift.ReviewDriftItemRequest;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Path("software-inventory/drift")
public interface IDriftAPI {
	/**
	 * The histogram, like the other list calls below, only reads data yet uses POST, so its filter
	 * travels as a JSON body rather than as query parameters.
	 */
	@POST
	@Path("histogram")
	public DescribeDriftResponse describeDrift(@CookieParam(value="sID") String sessionID, DescribeDriftRequest request) throws Exception;

	@POST
	@Path("host-groups")
	public ListHostGroupsResponse listHostGroups(@CookieParam(value="sID") String sessionID, ListHostGroupsRequest request) throws Exception;

	@POST
	@Path("applications")
	public ListApplicationDriftResponse listApplicationDrift(@CookieParam(value="sID") String sessionID, ListApplicationDriftRequest request) throws Exception;

	@POST
	@Path("computers")
	public ListComputerDriftResponse listComputerDrift(@CookieParam(value="sID") String sessionID, ListComputerDriftRequest request) throws Exception;

	/**
	 * The sha256 path segment keys each application and is taken as a plain string with no format
	 * check here. Details and occurrences share that key but take separate request bodies.
	 */
	@POST
	@Path("applications/{sha256}/details")
	public DescribeApplicationResponse describeApplication(@CookieParam(value="sID") String sessionID, @PathParam(value="sha256") String sha256, DescribeApplicationRequest request) throws Exception;

	@POST
	@Path("applications/{sha256}/occurrences")
	public DescribeApplicationDriftResponse describeApplicationDrift(@CookieParam(value="sID") String sessionID, @PathParam(value="sha256") String sha256, DescribeApplicationDriftRequest request) throws Exception;

	/**
	 * Reviews all drift of one application in a single call, while reviewDriftItem acts on one
	 * change record. Success returns no body.
	 */
	@POST
	@Path("applications/{sha256}/action")
	public void reviewApplicationDrift(@CookieParam(value="sID") String sessionID, @PathParam(value="sha256") String sha256, ReviewApplicationDriftRequest request) throws Exception;

	/**
	 * hostID is a primitive int, so a non-numeric segment fails conversion instead of arriving as
	 * null.
	 */
	@POST
	@Path("computers/{hostID}/occurrences")
	public DescribeComputerDriftResponse describeComputerDrift(@CookieParam(value="sID") String sessionID, @PathParam(value="hostID") int hostID, DescribeComputerDriftRequest request) throws Exception;

	@POST
	@Path("computers/{hostID}/action")
	public void reviewComputerDrift(@CookieParam(value="sID") String sessionID, @PathParam(value="hostID") int hostID, ReviewComputerDriftRequest request) throws Exception;

	/**
	 * changeID is the same primitive long that reviewDriftItem takes, so an ID read here can be
	 * passed straight to the action call.
	 */
	@GET
	@Path("occurrences/{changeID}")
	public DescribeDriftDetailsResponse describeDriftDetails(@CookieParam(value="sID") String sessionID, @PathParam(value="changeID") long changeID) throws Exception;

	@POST
	@Path("occurrences/{changeID}/action")
	public void reviewDriftItem(@CookieParam(value="sID") String sessionID, @PathParam(value="changeID") long changeID, ReviewDriftItemRequest request) throws Exception;
}
