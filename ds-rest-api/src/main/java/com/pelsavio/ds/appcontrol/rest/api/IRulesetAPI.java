/*
 * Declares the JAX-RS contract for rulesets: create, list, describe and delete, with the session
 * from the sID cookie on each call. List and describe both page with an ID, an operator string and
 * maxItems. List pages over rulesets, and describe pages over one ruleset's rules.
 */
package com.pelsavio.ds.appcontrol.rest.api;

import com.pelsavio.ds.appcontrol.rest.object.CreateRulesetRequest;
import com.pelsavio.ds.appcontrol.rest.object.CreateRulesetResponse;
import com.pelsavio.ds.appcontrol.rest.object.DescribeRulesetResponse;
import com.pelsavio.ds.appcontrol.rest.object.ListRulesetsResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("rulesets")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface IRulesetAPI {
	/**
	 * Creation posts a JSON body to the collection path itself and gets back a response object,
	 * unlike delete, which returns nothing.
	 */
	@POST
	public CreateRulesetResponse createRuleset(@CookieParam(value = "sID") String sessionID, CreateRulesetRequest request) throws Exception;

	@GET
	public ListRulesetsResponse listRulesets(@CookieParam(value = "sID") String sessionID, @QueryParam(value = "rulesetID") Long rulesetID, @QueryParam(value = "rulesetIDOp") String rulesetIDOp, @QueryParam(value = "maxItems") Integer maxItems) throws Exception;

	/**
	 * The rulesetID path segment selects the ruleset, and the ruleID query parameters filter its
	 * rules.
	 */
	@GET
	@Path("{rulesetID}")
	public DescribeRulesetResponse describeRuleset(@CookieParam(value = "sID") String sessionID, @PathParam(value = "rulesetID") Long rulesetID, @QueryParam(value = "ruleID") Long ruleID, @QueryParam(value = "ruleIDOp") String ruleIDOp, @QueryParam(value = "maxItems") Integer maxItems) throws Exception;

	@DELETE
	@Path("{rulesetID}")
	public void deleteRuleset(@CookieParam(value = "sID") String sessionID, @PathParam(value = "rulesetID") Long rulesetID) throws Exception;
}
