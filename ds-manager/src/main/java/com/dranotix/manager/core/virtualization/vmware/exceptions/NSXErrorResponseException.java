package com.dranotix.manager.core.virtualization.vmware.exceptions;

import com.dranotix.manager.core.virtualization.vmware.INSXRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The NSX manager answered a request with an error (an HTTP status of 400 or more other than
 * 401, 403 and 404). getErrors() holds the errors it reported (the screens pick their message by
 * the first one's code, such as 210, 1803 or 42231). Not an NSXException: the screens catch the
 * two separately.
 */
public class NSXErrorResponseException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int httpStatus;
    private final List<INSXRequest.NSXError> errors = new ArrayList<>();

    public NSXErrorResponseException(int httpStatus, String message, List<INSXRequest.NSXError> errors)
    {
        super(message);
        this.httpStatus = httpStatus;
        if (errors != null)
        {
            this.errors.addAll(errors);
        }
    }

    /** The HTTP status of the answer. */
    public int getHttpStatus()
    {
        return httpStatus;
    }

    /** The reported errors, the main one first; empty when the answer carried none. */
    public List<INSXRequest.NSXError> getErrors()
    {
        return Collections.unmodifiableList(errors);
    }

    /** The code of the first reported error, or 0. */
    public int getFirstErrorCode()
    {
        return errors.isEmpty() ? 0 : errors.get(0).getCode();
    }
}
