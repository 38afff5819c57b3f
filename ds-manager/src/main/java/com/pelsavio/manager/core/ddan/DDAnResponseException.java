/*
 * Carries the HTTP status of an error answer from the analyzer service and turns it into a reason
 * for the administrator. The status given at construction decides which text getReasonResource
 * builds, and only the 400 case and the default case add the exception message.
 */
package com.pelsavio.manager.core.ddan;

import com.pelsavio.ds.platform.objects.NonLocalizableResource;
import com.pelsavio.ds.platform.objects.Resource;

/**
 * The analyzer service answered with an error status.
 */
public class DDAnResponseException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int status;

    public DDAnResponseException(int status, String message) {
        super(message);
        this.status = status;
    }

    /**
     * The HTTP status of the answer.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Why the service refused, for the administrator.
     */
    public Resource getReasonResource() {
        // Statuses 401 and 403 share one text. Any status not listed falls to the default: status
        // 500 with message "busy" reads "The service answered with status 500: busy", while a null
        // or empty message leaves off the colon and message.
        switch (status) {
        case 400:
            return new NonLocalizableResource("The service rejected the request: " + getMessage());
        case 401:
        case 403:
            return new NonLocalizableResource("The service refused the API key");
        case 404:
            return new NonLocalizableResource("The service address does not offer the API");
        case 503:
            return new NonLocalizableResource("The service is not available");
        default:
            return new NonLocalizableResource("The service answered with status " + status + (getMessage() == null || getMessage().isEmpty() ? "" : ": " + getMessage()));
        }
    }
}
