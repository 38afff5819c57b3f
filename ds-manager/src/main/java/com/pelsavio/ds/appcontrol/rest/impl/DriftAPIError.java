/*
 * Lists the REST error kinds, each tied to an HTTP status code, and turns them into
 * WebApplicationException instances. The exception message is the constant name in lower case with
 * hyphens, so ITEM_NOT_FOUND becomes an exception with message "item-not-found" and status 404.
 */
package com.pelsavio.ds.appcontrol.rest.impl;

import javax.ws.rs.WebApplicationException;

/**
 * API errors.
 */
public enum DriftAPIError
{
    MISSING_ACTION                  (400),
    PERMISSION_DENIED               (403),
    ITEM_NOT_FOUND                  (404),
    NOT_IMPLEMENTED                 (501);
    
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// Constructors ////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    
    private DriftAPIError(int statusCode)
    {
        this.statusCode = statusCode;
    }

    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// Public Methods ///////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    
    public WebApplicationException toException()
    {
        // Same as the one-argument form, but with no cause attached.
        return toException(null);
    }
    
    public WebApplicationException toException(Throwable ex)
    {
        // The message is built by the toString override below, so it is the hyphenated form and
        // not the raw constant name.
        return new WebApplicationException(this.toString(), ex, this.statusCode);
    }
    
    @Override
    public String toString()
    {
        // For example, PERMISSION_DENIED becomes "permission-denied".
        return name().toLowerCase().replace('_', '-');
    }
    
    ////////////////////////////////////////////////////////////////////////////
    //////////////////////////////// Fields ////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    
    private int statusCode;
}
