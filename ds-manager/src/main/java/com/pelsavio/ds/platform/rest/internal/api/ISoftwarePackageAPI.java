/*
 * Declares deprecated software package endpoints under softwarepackage for multipart upload,
 * inventory refresh, import, listing, deletion and export. The class-level annotations make JSON
 * the default for bodies and replies, and individual methods override this where they take form
 * data or answer in plain text. Upload, inventory refresh and listing read the session id from the
 * sID cookie, while the other three carry everything in their request body.
 */
package com.pelsavio.ds.platform.rest.internal.api;

import com.pelsavio.ds.platform.rest.internalobject.software.DeletePackagesRequest;
import com.pelsavio.ds.platform.rest.internalobject.software.ExportPackageRequest;
import com.pelsavio.ds.platform.rest.internalobject.software.ExportPackageResponse;
import com.pelsavio.ds.platform.rest.internalobject.software.ImportPackageRequest;
import com.pelsavio.ds.platform.rest.internalobject.software.ImportPackageResponse;
import com.pelsavio.ds.platform.rest.internalobject.software.PackageResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

@Path("softwarepackage")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Deprecated
public interface ISoftwarePackageAPI {

    // Form data is read through RESTEasy's MultipartFormDataInput, which ties this endpoint to the
    // RESTEasy runtime.
    @POST
    @Path("upload")
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    @Produces({MediaType.TEXT_PLAIN})
    public String uploadSoftwarePackage(@CookieParam("sID") String sessionId, MultipartFormDataInput formData) throws Exception;

    @PUT
    @Path("updateSoftwareInventory")
    @Produces(MediaType.TEXT_PLAIN)
    public boolean updateSoftwareInventory(@CookieParam("sID") String sessionId) throws Exception;

    @POST
    @Path("importPackage")
    public ImportPackageResponse importPackage(ImportPackageRequest importPackageRequest) throws Exception;

    @GET
    @Path("listPackages")
    public String listPackages(@CookieParam("sID") String sessionId) throws Exception;

    // This DELETE carries its package list in a request body, so clients must be able to send a
    // body with a DELETE request.
    @DELETE
    @Path("deletePackages")
    public PackageResponse deletePackages(DeletePackagesRequest deletePackagesRequest) throws Exception;

    @PUT
    @Path("exportPackage")
    public ExportPackageResponse exportPackage(ExportPackageRequest exportPackageRequest) throws Exception;
}
