/*
 * JAX-RS resource contract exposing one GET that returns the host-group tree as JSON, marked
 * deprecated with a cutoff and a successor path.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.api.annotations.DeprecatedOn;
import com.pelsavio.ds.platform.api.annotations.LinkSuccessorVersion;
import com.pelsavio.ds.platform.rest.object.hostgroups.ListHostGroupsResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The JSON media types apply to every method here, and the session id comes from the sID cookie
 * rather than a header.
 */
@Path("/host-groups")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Deprecated
@DeprecatedOn("Fri, 7 Feb 2020 23:59:59 UTC")
@LinkSuccessorVersion("/api/computergroups")
public interface IHostGroupAPI {

    /**
     * List all COMPUTER GROUPS.
     *
     * @param cookie cookie
     * @return all computer groups
     * @throws Exception exception
     */
    @GET
    ListHostGroupsResponse listEntireTree(@CookieParam("sID") String cookie) throws Exception;

}
