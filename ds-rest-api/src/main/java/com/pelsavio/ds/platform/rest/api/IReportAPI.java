/*
 * Offers one JSON GET that lists report templates for the session in the sID cookie, optionally
 * filtered by id, op and maxItems, each null when omitted.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.ListReportTemplatesResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path(value = "reports")
@Produces(value = {"application/json"})
@Consumes(value = {"application/json"})
public interface IReportAPI {
   @GET
   public ListReportTemplatesResponse listReportTemplates(@CookieParam(value = "sID") String sessionId, @QueryParam(value = "id") Integer id, @QueryParam(value = "op") String op, @QueryParam(value = "maxItems") Integer maxItems) throws Exception;
}
