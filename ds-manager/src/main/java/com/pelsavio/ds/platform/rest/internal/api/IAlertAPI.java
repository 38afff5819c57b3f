/*
 * Declares the deprecated JSON read endpoints under the alert path for alert type configurations.
 * Both methods take the session id from the sID query parameter rather than a cookie.
 */
package com.pelsavio.ds.platform.rest.internal.api;

import com.pelsavio.ds.platform.rest.internalobject.alert.GetAlertConfigurationListResponse;
import com.pelsavio.ds.platform.rest.internalobject.alert.GetAlertTypeConfigurationResponse;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("alert")
@Produces({MediaType.APPLICATION_JSON})
@Deprecated
public interface IAlertAPI {

    @GET
    @Path("getAlertTypeConfigurationList")
    public GetAlertConfigurationListResponse getAlertTypeConfigurationList(@QueryParam("sID") String sId) throws Exception;

    // The alert type id comes from the URL path segment. A segment that isn't an integer fails
    // JAX-RS parameter conversion before the method runs.
    @GET
    @Path("getAlertTypeConfiguration/{alertTypeID}")
    public GetAlertTypeConfigurationResponse getAlertTypeConfigurationByAlertTypeID(@QueryParam("sID") String sId,
                                                                                    @PathParam("alertTypeID") Integer alertTypeId) throws Exception;

}
