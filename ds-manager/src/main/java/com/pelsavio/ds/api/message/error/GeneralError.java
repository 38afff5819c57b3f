package com.pelsavio.ds.api.message.error;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * The body of an error response that carries one message.
 */
@JsonRootName(value = "GeneralError")
public class GeneralError implements ErrorBody {
	private String message;

	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public GeneralError withMessage(String message) {
		this.message = message;
		return this;
	}
}
