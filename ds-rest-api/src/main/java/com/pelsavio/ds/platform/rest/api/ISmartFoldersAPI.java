/*
 * Declares the JAX-RS contract for smart folders under the smart-folders path. Each method maps an
 * HTTP verb and sub-path to one operation, reads the caller's session from the sID cookie, and
 * exchanges JSON by the interface-level media types. Operations on one folder share the
 * {smartFolderID} template and differ by HTTP method or by a trailing segment such as synchronize,
 * hosts or type.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.smartfolder.CreateSmartFolderRequest;
import com.pelsavio.ds.platform.rest.object.smartfolder.CreateSmartFolderResponse;
import com.pelsavio.ds.platform.rest.object.smartfolder.ListHostsResponse;
import com.pelsavio.ds.platform.rest.object.smartfolder.ListParentSmartFolderResponse;
import com.pelsavio.ds.platform.rest.object.smartfolder.ListSmartFoldersResponse;
import com.pelsavio.ds.platform.rest.object.smartfolder.SmartFolder;
import com.pelsavio.ds.platform.rest.object.smartfolder.UpdateSmartFolderRequest;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("smart-folders") 
@Consumes(MediaType.APPLICATION_JSON) 
@Produces(MediaType.APPLICATION_JSON)
public interface ISmartFoldersAPI {  

    @GET  
    ListSmartFoldersResponse listSmartFolders(@CookieParam("sID") String sID) throws Exception;
    
    /**
     * A POST to the bare collection path creates a folder, while a POST to {smartFolderID} below
     * updates one, so the path template, not the verb, separates the two.
     */
    @POST
    CreateSmartFolderResponse createSmartFolder(@CookieParam("sID") String sID, 
                                                CreateSmartFolderRequest createSmartFolderRequest) throws Exception;   
    
    /**
     * A smartFolderID that cannot convert to long makes JAX-RS answer 404 before the method runs,
     * and this holds for every path parameter here.
     */
    @GET
    @Path("{smartFolderID}")  
    SmartFolder getSmartFolder(@CookieParam("sID") String sID, 
                               @PathParam("smartFolderID") long smartFolderID) throws Exception; 

    @POST
    @Path("{smartFolderID}")
    void updateSmartFolder(@CookieParam("sID") String sID,
                           @PathParam("smartFolderID") long smartFolderID,
                           UpdateSmartFolderRequest updateSmartFolderRequest) throws Exception;

    /**
     * A void return means a successful call yields 204 No Content with no body.
     */
    @DELETE
    @Path("{smartFolderID}")
    void deleteSmartFolder(@CookieParam("sID") String sID,
                           @PathParam("smartFolderID") long smartFolderID) throws Exception;
    
    @POST
    @Path("{smartFolderID}/synchronize")
    void synchronizeSmartFolder(@CookieParam("sID") String sID,
                                @PathParam("smartFolderID") long smartFolderID) throws Exception;

    @GET
    @Path("{smartFolderID}/getParentSmartFolders") 
    ListParentSmartFolderResponse getParentSmartFolders(@CookieParam("sID") String sID, 
                                                        @PathParam("smartFolderID") long smartFolderID) throws Exception;
    
    @GET
    @Path("{smartFolderID}/hosts")  
    ListHostsResponse listHosts(@CookieParam("sID") String sID, 
                                @PathParam("smartFolderID") long smartFolderID) throws Exception;
    
    @GET
    @Path("{smartFolderID}/type")  
    int getSmartFolderType(@CookieParam("sID") String sID, 
                                         @PathParam("smartFolderID") long smartFolderID) throws Exception;
    
    /**
     * The new type is carried in the path, not a body, as in POST smart-folders/7/type/2, and a
     * type segment that is not an integer gives 404.
     */
    @POST
    @Path("{smartFolderID}/type/{type}")
    void setSmartFolderType(@CookieParam("sID") String sID,
                            @PathParam("smartFolderID") long smartFolderID,
                            @PathParam("type") int type) throws Exception;
}
