/*
 * Declares CRUD endpoints for syslog configurations under syslog-configurations, exchanging JSON
 * and reading the session from the sID cookie. Creation posts to the collection, while describe,
 * modify and delete address one configuration through the {syslogConfigurationID} template and
 * differ only by HTTP method.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.syslogconfiguration.CreateSyslogConfigurationRequest;
import com.pelsavio.ds.platform.rest.object.syslogconfiguration.CreateSyslogConfigurationResponse;
import com.pelsavio.ds.platform.rest.object.syslogconfiguration.DescribeSyslogConfigurationResponse;
import com.pelsavio.ds.platform.rest.object.syslogconfiguration.ListSyslogConfigurationsResponse;
import com.pelsavio.ds.platform.rest.object.syslogconfiguration.ModifySyslogConfigurationRequest;
import com.pelsavio.ds.platform.rest.object.syslogconfiguration.ModifySyslogConfigurationResponse;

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

@Path("syslog-configurations")
@Consumes(MediaType.APPLICATION_JSON) 
@Produces(MediaType.APPLICATION_JSON)
public interface ISyslogConfigurationAPI {
	
    @POST  
    CreateSyslogConfigurationResponse createSyslogConfiguration(@CookieParam("sID") String sID, 
                                             CreateSyslogConfigurationRequest createSyslogConfigurationRequest) throws Exception;
    
    /**
     * The filters are boxed types, so an omitted syslogConfigurationID or maxItems arrives as null
     * rather than zero. syslogConfigurationIDOp is a free string whose meaning with the ID is not
     * fixed by this interface.
     */
    @GET  
    ListSyslogConfigurationsResponse listSyslogConfigurations(@CookieParam("sID") String sID,
    										                  @QueryParam("syslogConfigurationID") Integer syslogConfigurationID,
    										                  @QueryParam("syslogConfigurationIDOp") String syslogConfigurationIDOp,
    										                  @QueryParam("maxItems") Integer maxItems) throws Exception;
    
    /**
     * The ID is a primitive int, so a segment that is not an integer or lies outside int range
     * fails conversion and yields 404.
     */
    @GET  
    @Path("{syslogConfigurationID}")
    DescribeSyslogConfigurationResponse describeSyslogConfiguration(@CookieParam("sID") String sID,
                                              @PathParam("syslogConfigurationID") int syslogConfigurationID) throws Exception;
    
    /**
     * Modify uses POST on the item path rather than PUT and, unlike delete, returns a response
     * body.
     */
    @POST  
    @Path("{syslogConfigurationID}")
    ModifySyslogConfigurationResponse modifySyslogConfiguration(@CookieParam("sID") String sID,
    		                            @PathParam("syslogConfigurationID") int syslogConfigurationID,  
    		                            ModifySyslogConfigurationRequest modifySyslogConfigurationRequest) throws Exception;
    
    /**
     * The void return makes a successful delete a 204 with no body.
     */
    @DELETE
    @Path("{syslogConfigurationID}")
    void deleteSyslogConfiguration(@CookieParam("sID") String sID,
                                        @PathParam("syslogConfigurationID") int syslogConfigurationID) throws Exception;
    
}
