/*
 * Declares the deprecated, read-only hosts resource, answering XML or JSON. It looks hosts up by
 * filter, hostname, instance ID or numeric ID, and reads a host's components and virus patterns.
 * The lookups take the session from the sID cookie, while the two component reads take it from the
 * sID query parameter.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.host.ComponentListing;
import com.pelsavio.ds.platform.rest.object.host.HostTransport;
import com.pelsavio.ds.platform.rest.object.host.HostTransportListing;

import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("hosts")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Deprecated
public interface IHostAPI {
	/**
	 * A page of the hosts the caller may see, optionally only those of a smart folder or of a
	 * host group and its subgroups, or whose hostname contains keyWord; hasMore tells whether
	 * more follow.
	 */
	@GET
	HostTransportListing getHosts(
		@CookieParam("sID") String sessionID,
		@QueryParam("smartFolderID") Long smartFolderID,
		@QueryParam("hostGroupID") Integer hostGroupID,
		@QueryParam("keyWord") String keyWord,
		@QueryParam("relayCandidateOnly") Boolean relayCandidateOnly,
		@QueryParam("sortBy") String sortBy,
		@QueryParam("ascending") Boolean ascending,
		@QueryParam("offset") Integer offset,
		@QueryParam("maxItems") Integer maxItems) throws Exception;

	// Answers a listing rather than a single host, as does the instance-ID lookup below.
	@GET
	@Path("hostname/{hostname}")
	HostTransportListing getHostsByHostname(
		@CookieParam("sID") String sessionID,
		@PathParam("hostname") String hostname) throws Exception;

	@GET
	@Path("instanceid/{instanceID}")
	HostTransportListing getHostsByInstanceID(
		@CookieParam("sID") String sessionID,
		@PathParam("instanceID") String instanceID) throws Exception;

	// The literal prefixes hostname/ and instanceid/ make those lookups two segments long, so they
	// never reach this single-segment {hostID} template.
	@GET
	@Path("{hostID}")
	HostTransport getHost(
		@CookieParam("sID") String sessionID,
		@PathParam("hostID") Integer hostID) throws Exception;

	// Both component reads answer a ComponentListing, with hostID first and the session last,
	// taken from the query string.
	@GET
	@Path("{hostID}/components/")
	ComponentListing retrieveHostComponents(
		@PathParam("hostID") Integer hostID,
		@QueryParam("sID") String sessionID) throws Exception;

	@GET
	@Path("{hostID}/virusPatterns/")
	ComponentListing retrieveVirusPatterns(
		@PathParam("hostID") Integer hostID,
		@QueryParam("sID") String sessionID) throws Exception;
}
