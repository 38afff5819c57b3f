package com.pelsavio.manager.core.tic;

import com.pelsavio.ds.platform.objects.NonLocalizableResource;
import com.pelsavio.ds.platform.objects.Resource;

import javax.ws.rs.core.Response;

/**
 * The threat intelligence service answered with an error status.
 */
public class TICResponseException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public TICResponseException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    /**
     * The status of the answer; a status that HTTP does not name counts as a server error.
     */
    public Response.Status getStatus() {
        Response.Status status = Response.Status.fromStatusCode(statusCode);
        return status != null ? status : Response.Status.INTERNAL_SERVER_ERROR;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Why the service refused, for the administrator.
     */
    public Resource getReasonResource() {
        switch (statusCode) {
        case 401:
        case 403:
            return new NonLocalizableResource("The service refused the company GUID or the service token");
        case 404:
            return new NonLocalizableResource("The service address does not offer the API");
        default:
            return new NonLocalizableResource("The service answered with status " + statusCode + " " + getStatus().getReasonPhrase());
        }
    }
}
