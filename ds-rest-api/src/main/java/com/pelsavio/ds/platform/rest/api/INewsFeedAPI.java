/*
 * Exposes the news feed as JSON: a description of the feed, a filtered listing of its entries, and
 * deletion of one entry by its long ID. All three work against the session in the sID cookie.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.newsfeed.DescribeNewsFeedResponse;
import com.pelsavio.ds.platform.rest.object.newsfeed.ListNewsEntriesResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Produces(value = {"application/json"})
@Consumes(value = {"application/json"})
@Path(value = "newsfeed")
public interface INewsFeedAPI {
   // background is a Boolean, so omitting it gives null rather than false.
   @GET
   public DescribeNewsFeedResponse describeNewsFeed(@CookieParam(value = "sID") String sessionId, @QueryParam(value = "background") Boolean background) throws Exception;

   // all is a primitive boolean and becomes false when omitted, while entryId, entryIdOp and
   // maxItems stay null.
   @GET
   @Path(value = "entries")
   public ListNewsEntriesResponse listEntries(@CookieParam(value = "sID") String sessionId, @QueryParam(value = "all") boolean all, @QueryParam(value = "entryID") Long entryId, @QueryParam(value = "entryIDOp") String entryIdOp, @QueryParam(value = "maxItems") Integer maxItems) throws Exception;

   @DELETE
   @Path(value = "entries/{entryID}")
   public void deleteEntry(@CookieParam(value = "sID") String sessionId, @PathParam(value = "entryID") long entryId) throws Exception;
}
