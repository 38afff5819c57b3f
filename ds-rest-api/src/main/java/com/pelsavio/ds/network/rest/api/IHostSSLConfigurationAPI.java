package com.pelsavio.ds.network.rest.api;

import com.pelsavio.ds.network.rest.object.sslconfiguration.CreateSSLConfigurationRequest;
import com.pelsavio.ds.network.rest.object.sslconfiguration.CreateSSLConfigurationResponse;
import com.pelsavio.ds.network.rest.object.sslconfiguration.DescribeSSLConfigurationResponse;
import com.pelsavio.ds.network.rest.object.sslconfiguration.ListSSLConfigurationsResponse;
import com.pelsavio.ds.network.rest.object.sslconfiguration.ModifySSLConfigurationRequest;
import com.pelsavio.ds.network.rest.object.sslconfiguration.ModifySSLConfigurationResponse;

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

/**
 *
 * SSL/TLS inspection configuration APIs
 * where SSL/TLS credentials and SSL/TLS ports can be specified
 *
 */
@Path("hosts/{hostID}/intrusion-prevention/ssl-configurations")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface IHostSSLConfigurationAPI {

    /**
     * Add a SSL configuration to a computer.
     */
    @POST
    CreateSSLConfigurationResponse createSSLConfiguration(@CookieParam(value = "sID") String sID,
                                                          @PathParam(value = "hostID") Integer hostID,
                                                          CreateSSLConfigurationRequest request) throws Exception;
    /**
     * List the SSL configurations applied to a computer
     */
    @GET
    ListSSLConfigurationsResponse listSSLConfigurations(@CookieParam(value="sID") String sID,
                                                        @PathParam(value="hostID") Integer hostID,
                                                        @QueryParam(value = "sslConfigurationID") Integer sslConfigurationID,
                                                        @QueryParam(value = "sslConfigurationIDOp") String sslConfigurationIDOp,
                                                        @QueryParam(value="maxItems") Integer maxItems) throws Exception;
    /**
     * Get the details of a SSL configuration that is applied to a computer.
     */
    @GET
    @Path("{id}")
    DescribeSSLConfigurationResponse describeSSLConfiguration(@CookieParam(value = "sID") String sID,
                                                              @PathParam(value = "hostID") Integer hostID,
                                                              @PathParam("id") Integer id) throws Exception;

    /**
     * Update a SSL configuration that has already applied to a computer.
     */
    @POST
    @Path("{id}")
    ModifySSLConfigurationResponse modifySSLConfiguration(@CookieParam(value = "sID") String sID,
                                                          @PathParam(value = "hostID") Integer hostID,
                                                          @PathParam("id") Integer id,
                                                          ModifySSLConfigurationRequest request) throws Exception;

    /**
     * Delete a SSL configuration from the computer.
     */
    @DELETE
    @Path("{id}")
    void deleteSSLConfiguration(@CookieParam(value = "sID") String sID,
                                @PathParam(value = "hostID") Integer hostID,
                                @PathParam("id") Integer id) throws Exception;
}
