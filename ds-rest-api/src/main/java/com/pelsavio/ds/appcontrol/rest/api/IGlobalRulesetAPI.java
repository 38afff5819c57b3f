/*
 * Declares the JAX-RS contract for the single global ruleset at rulesets/global: adding rules in
 * bulk, reading its rules page by page, and deleting one rule by ID.
 */
package com.pelsavio.ds.appcontrol.rest.api;

import com.pelsavio.ds.appcontrol.rest.object.AddGlobalRulesetRulesRequest;
import com.pelsavio.ds.appcontrol.rest.object.AddGlobalRulesetRulesResponse;
import com.pelsavio.ds.appcontrol.rest.object.DescribeGlobalRulesetResponse;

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

@Path("rulesets/global")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface IGlobalRulesetAPI {
	@POST
	@Path("rules")
	public AddGlobalRulesetRulesResponse addGlobalRulesetRules(@CookieParam(value = "sID") String sessionID, AddGlobalRulesetRulesRequest request) throws Exception;

	/**
	 * Rules are filtered by ruleID together with the ruleIDOp operator string and capped by
	 * maxItems. Any of the three left out arrives as null.
	 */
	@GET
	public DescribeGlobalRulesetResponse describeGlobalRuleset(@CookieParam(value = "sID") String sessionID, @QueryParam(value = "ruleID") Long ruleID, @QueryParam(value = "ruleIDOp") String ruleIDOp, @QueryParam(value = "maxItems") Integer maxItems) throws Exception;

	/**
	 * Deletion removes one rule rather than the ruleset and returns no body on success.
	 */
	@DELETE
	@Path("rules/{ruleID}")
	public void deleteGlobalRulesetRule(@CookieParam(value = "sID") String sessionID, @PathParam(value = "ruleID") Long ruleID) throws Exception;
}
