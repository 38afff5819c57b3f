/*
 * Pairs the HTTP status of a register call with the parsed provisioning reply, through setters and
 * fluent with-methods that return the same instance. Both constructors set only the status and
 * leave the response null, so the response must be checked before its fields are read.
 */
package com.pelsavio.ds.xdr.provision.model;

import java.io.Serializable;

public class RegisterResponse implements Serializable{

	private static final long serialVersionUID = -4058680439494061700L;
	
    private Integer httpCode;
    private ProvisionResponseObject response;
    
    public RegisterResponse(Integer code) {
		httpCode = code;
		response = null;
	}
    
	/**
	 * An int literal picks this overload; a null Integer argument selects the Integer constructor
	 * instead.
	 */
	public RegisterResponse(int code) {
		httpCode = code;
		response = null;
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

	public RegisterResponse withHttpCode(Integer code) {
		this.httpCode = code;
		return this;
	}
	
	public RegisterResponse withResponse(ProvisionResponseObject response) {
		this.response = response;
		return this;
	}

}
