/*
 * Checked exception that carries the ITimeZoneAndLocaleProvider of the request it was raised for,
 * alongside the usual message and cause, so the code that catches it can localize its reply. Each
 * constructor mirrors one of Exception's and stores the provider as given.
 */
package com.pelsavio.ds.platform.rest;

import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;

public class T0OnlyException extends Exception
{
    
    private static final long serialVersionUID = 1L;
    /**
     * Set only by the constructors and never replaced afterwards; it is null if a caller passes
     * null.
     */
    private ITimeZoneAndLocaleProvider provider;

    public T0OnlyException (ITimeZoneAndLocaleProvider provider)
    {
        this.provider = provider;
    }
    
    public T0OnlyException(ITimeZoneAndLocaleProvider provider,String message, Throwable cause)
    {
        super(message, cause);
        this.provider = provider;
    }

    public T0OnlyException(ITimeZoneAndLocaleProvider provider,String message)
    {
        super(message);
        this.provider = provider;
    }

    public T0OnlyException(ITimeZoneAndLocaleProvider provider,Throwable cause)
    {
        super(cause);
        this.provider = provider;
    }
    
    public ITimeZoneAndLocaleProvider getProvider ()
    {
        return provider;
    }
}
