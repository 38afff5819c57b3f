/*
 * Holds the HTTP status code and optional parsed body of an unregister call as a serializable
 * value; the constructor sets only the code, and the rest is filled by setters or the chaining
 * with-methods.
 */
package com.pelsavio.ds.xdr.provision.model;

import java.io.Serializable;

public class UnregisterResponse implements Serializable {
    private static final long serialVersionUID = 2779836141812501993L;

    private Integer httpCode;

    private ProvisionResponseObject response;

    public UnregisterResponse(Integer httpCode) {
        this.httpCode = httpCode;
    }

    public Integer getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(Integer httpCode) {
        this.httpCode = httpCode;
    }

    public ProvisionResponseObject getResponse() {
        return response;
    }

    public void setResponse(ProvisionResponseObject response) {
        this.response = response;
    }

    /**
     * Changes this object and returns it, so every call in a chain edits one instance.
     */
    public UnregisterResponse withHttpCode(Integer httpCode) {
        this.httpCode = httpCode;
        return this;
    }
    
    public UnregisterResponse withResponse(ProvisionResponseObject response) {
        this.response = response;
        return this;
    }
}
