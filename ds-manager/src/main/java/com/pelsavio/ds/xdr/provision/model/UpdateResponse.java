/*
 * Holds the HTTP status code and optional parsed body of an update call as a serializable value,
 * created from a code and then filled by setters or by with-methods that return this same
 * instance.
 */
package com.pelsavio.ds.xdr.provision.model;

import java.io.Serializable;

public class UpdateResponse implements Serializable {

    private static final long serialVersionUID = -7214912407202671819L;
    private Integer httpCode;

    private ProvisionResponseObject response;

    public UpdateResponse(Integer httpCode) {
        this.httpCode = httpCode;
    }

    /**
     * A literal int such as 200 picks this overload and is boxed into the field; a null argument
     * can only match the Integer overload.
     */
    public UpdateResponse(int httpCode) {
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

    public UpdateResponse withHttpCode(Integer httpCode) {
        this.httpCode = httpCode;
        return this;
    }

    public UpdateResponse withResponse(ProvisionResponseObject response) {
        this.response = response;
        return this;
    }

}
