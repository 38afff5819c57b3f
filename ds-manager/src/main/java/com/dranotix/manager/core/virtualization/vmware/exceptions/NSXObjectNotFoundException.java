package com.dranotix.manager.core.virtualization.vmware.exceptions;

/**
 * The NSX manager has no such object (HTTP 404), for example no service manager of this manager
 * yet.
 */
public class NSXObjectNotFoundException extends NSXException
{
    private static final long serialVersionUID = 1L;

    public NSXObjectNotFoundException(String message)
    {
        super(REQUEST_FAILED, message);
    }
}
