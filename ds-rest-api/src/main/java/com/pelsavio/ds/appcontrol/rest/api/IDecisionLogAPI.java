/*
 * Declares the JAX-RS contract for decision logs under decision-logs: listing them with ID and
 * time filters, describing one, paging its detail entries, and undoing one. Each method takes the
 * session from the sID cookie. Single-log calls carry the ID in the path, and the list carries it
 * in the query string.
 */
package com.pelsavio.ds.appcontrol.rest.api;

import com.pelsavio.ds.appcontrol.rest.object.DescribeDecisionLogResponse;
import com.pelsavio.ds.appcontrol.rest.object.ListDecisionLogDetailsResponse;
import com.pelsavio.ds.appcontrol.rest.object.ListDecisionLogsResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("decision-logs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface IDecisionLogAPI {
	@GET
	@Path("{decisionLogID}")
	public DescribeDecisionLogResponse describeDecisionLog(@CookieParam(value = "sID") String sessionID, @PathParam(value = "decisionLogID") Long decisionLogID) throws Exception;

	/**
	 * Details are paged by the startID and count query parameters, and either one left out of the
	 * URL arrives as null.
	 */
	@GET
	@Path("{decisionLogID}/details")
	public ListDecisionLogDetailsResponse describeDecisionLogDetails(@CookieParam(value = "sID") String sessionID, @PathParam(value = "decisionLogID") Long decisionLogID, @QueryParam(value = "startID") Long startID, @QueryParam(value = "count") Integer count) throws Exception;

	/**
	 * Each filter value is paired with an operator string, such as decisionLogIDOp, that passes
	 * through unparsed. The time filter is a string, unlike the numeric eventTime used for events.
	 */
	@GET
	public ListDecisionLogsResponse listDecisionLogs(@CookieParam(value = "sID") String sessionID, @QueryParam(value = "decisionLogID") Long decisionLogID, @QueryParam(value = "decisionLogIDOp") String decisionLogIDOp, @QueryParam(value = "decisionLogUtcTime") String decisionLogUtcTime, @QueryParam(value = "decisionLogUtcTimeOp") String decisionLogUtcTimeOp, @QueryParam(value = "maxItems") Integer maxItems) throws Exception;

	@POST
	@Path("{decisionLogID}/undo")
	public void undoDecisionLog(@CookieParam(value = "sID") String sessionID, @PathParam(value = "decisionLogID") Long decisionLogID) throws Exception;
}
