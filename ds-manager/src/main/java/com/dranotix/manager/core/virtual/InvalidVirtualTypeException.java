package com.dranotix.manager.core.virtual;

/**
 * The server reached is not of the type expected (a stand-alone ESX server where a vCenter was
 * named, or the other way round).
 */
public class InvalidVirtualTypeException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final String apiType;

    public InvalidVirtualTypeException(String message, String apiType)
    {
        super(message);
        this.apiType = apiType;
    }

    /** What the server said it is ("VirtualCenter" or "HostAgent"). */
    public String getApiType()
    {
        return apiType;
    }
}
