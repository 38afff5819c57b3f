package com.dranotix.manager.core.virtualization.vmware.exceptions;

import com.dranotix.manager.core.virtualization.vmware.INSXRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A failure talking to an NSX manager (an outside server). The error code says what failed; the
 * screens turn the codes below into their messages.
 */
public class NSXException extends Exception
{
    private static final long serialVersionUID = 1L;

    /** The manager could not be reached or answered something that is not NSX. */
    public static final int CONNECTION_FAILED = 1;
    /** The manager answered, but not in the form expected. */
    public static final int UNEXPECTED_RESPONSE = 2;
    /** The manager refused a request. */
    public static final int REQUEST_FAILED = 3;
    /** The appliances (service deployments) could not be removed. */
    public static final int REMOVE_DEPLOYMENT_FAILED = 4;
    /** The appliances were not removed in time. */
    public static final int REMOVE_DEPLOYMENT_TIMEOUT = 5;
    /** The security policies made by the manager could not be removed. */
    public static final int REMOVE_POLICY_FAILED = 6;
    /** The security policies were not removed in time. */
    public static final int REMOVE_POLICY_TIMEOUT = 7;
    /** The server is not an NSX of the type asked (an NSX-V probe of an NSX-T manager). */
    public static final int WRONG_NSX_TYPE = 8;
    /** The service deployment of one vCenter could not be removed. */
    public static final int REMOVE_SERVICE_DEPLOYMENT_FAILED = 9;
    /** The service deployment was not removed in time. */
    public static final int REMOVE_SERVICE_DEPLOYMENT_TIMEOUT = 10;
    /** NSX-T: the endpoint protection rules could not be removed. */
    public static final int REMOVE_ENDPOINT_RULE_FAILED = 11;
    /** NSX-T: the endpoint protection rules were not removed in time. */
    public static final int REMOVE_ENDPOINT_RULE_TIMEOUT = 12;
    /** NSX-T: the service profiles could not be removed. */
    public static final int REMOVE_SERVICE_PROFILE_FAILED = 13;
    /** NSX-T: the service profiles were not removed in time. */
    public static final int REMOVE_SERVICE_PROFILE_TIMEOUT = 14;
    /** NSX-T: the service chain could not be removed. */
    public static final int REMOVE_SERVICE_CHAIN_FAILED = 15;
    /** NSX-T: the service chain was not removed in time. */
    public static final int REMOVE_SERVICE_CHAIN_TIMEOUT = 16;

    private final int errorCode;
    private final List<INSXRequest.NSXError> errors = new ArrayList<>();

    public NSXException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public NSXException(int errorCode, String message, Throwable cause)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public NSXException(int errorCode, String message, List<INSXRequest.NSXError> errors, Throwable cause)
    {
        super(message, cause);
        this.errorCode = errorCode;
        if (errors != null)
        {
            this.errors.addAll(errors);
        }
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    /** The errors the manager reported, first the main one; empty when it reported none. */
    public List<INSXRequest.NSXError> getErrors()
    {
        return Collections.unmodifiableList(errors);
    }
}
