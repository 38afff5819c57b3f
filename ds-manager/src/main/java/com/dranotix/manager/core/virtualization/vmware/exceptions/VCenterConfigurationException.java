package com.dranotix.manager.core.virtualization.vmware.exceptions;

import com.pelsavio.ds.platform.objects.Resource;

/**
 * A vCenter connector change that cannot be made. The REST API turns it into 404 (NOT_FOUND) or
 * 400 with the resource as the message.
 */
public class VCenterConfigurationException extends Exception
{
    private static final long serialVersionUID = 1L;

    /** The vCenter connector does not exist. */
    public static final int NOT_FOUND = 100;
    /** The NSX address may not be blanked while an NSX manager is linked. */
    public static final int NSX_CANNOT_BE_BLANKED = 101;
    /** The NSX manager's version is below the minimum. */
    public static final int NSX_VERSION_UNSUPPORTED = 201;
    /** The NSX manager could not be reached or refused the registration. */
    public static final int NSX_REGISTRATION_FAILED = 202;
    /** The manager's service could not be removed from the NSX manager. */
    public static final int NSX_DEREGISTRATION_FAILED = 203;

    private final int errorCode;
    private final Resource resource;

    public VCenterConfigurationException(int errorCode, Resource resource)
    {
        this(errorCode, resource, null);
    }

    public VCenterConfigurationException(int errorCode, Resource resource, Throwable cause)
    {
        super(resource == null ? "error " + errorCode : resource.getKey(), cause);
        this.errorCode = errorCode;
        this.resource = resource;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    /** The message to show. */
    public Resource getResource()
    {
        return resource;
    }
}
