package com.dranotix.manager.core.virtualization.vmware.nsx;

/**
 * The NSX managers could not be told of a new manager node for their callbacks
 * (NSXUtilities.updateManagerNode); the settings screen shows its own message for it.
 */
public class NSXUpdateException extends Exception
{
    private static final long serialVersionUID = 1L;

    public NSXUpdateException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
