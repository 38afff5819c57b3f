/*
 * Exposes read-only helper lists and a validation call for building smart folders, under
 * smart-folders-ui, each keyed by the sID session cookie and exchanging JSON.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.smartfolder.ListDisplayElementsResponse;
import com.pelsavio.ds.platform.rest.object.smartfolder.ListQueryDefinitionsResponse;
import com.pelsavio.ds.platform.rest.object.smartfolder.ValidateSmartFolderRequest;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("smart-folders-ui") 
@Consumes(MediaType.APPLICATION_JSON) 
@Produces(MediaType.APPLICATION_JSON)
public interface ISmartFoldersUIAPI {  

    @GET
    @Path("queryDefinitions")  
    ListQueryDefinitionsResponse listQueryDefinitions(@CookieParam("sID") String sID) throws Exception;
    
    @GET
    @Path("displayElements")  
    ListDisplayElementsResponse listDisplayElements(@CookieParam("sID") String sID) throws Exception;
    
    /**
     * Nothing is returned, so a passing validation is only an empty 204, and a rejection has to
     * come back through an exception because there is no body to carry it.
     */
    @POST
    @Path("validate")  
    void validateSmartFolder(@CookieParam("sID") String sID, 
                             ValidateSmartFolderRequest validateSmartFolderRequest) throws Exception;
}
