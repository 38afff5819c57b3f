/*
 * Holds the HTTP status and the parsed provisioning reply of a describe call, with setters and
 * fluent with-methods that return the same instance for chaining. The response stays null until
 * one of these sets it.
 */
package com.pelsavio.ds.xdr.provision.model;

import java.io.Serializable;

public class DescriptionResponse implements Serializable{

	private static final long serialVersionUID = -4058680439494061702L;
	
    private Integer httpCode;
    private ProvisionResponseObject response;
    
    public DescriptionResponse(Integer code) {
		httpCode = code;
	}
    
	/**
	 * An int literal picks this overload and is boxed; passing a null Integer selects the other
	 * constructor.
	 */
	public DescriptionResponse(int code) {
		httpCode = code;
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

	public DescriptionResponse withHttpCode(Integer code) {
		this.httpCode = code;
		return this;
	}
	
	public DescriptionResponse withResponse(ProvisionResponseObject response) {
		this.response = response;
		return this;
	}

}
