/*
 * List of ErrorBody entries serialized under the JSON key errors; withErrorBody appends one entry
 * and returns this list for chaining.
 */
package com.pelsavio.ds.api.message.error;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class ErrorBodies extends APIArrayList<ErrorBody> {
	private static final long serialVersionUID = 1L;

	public ErrorBodies withErrorBody(ErrorBody value) {
		add(value);
		return this;
	}
	
	@JsonProperty("errors")
	public List<ErrorBody> list() {
		return objectList;
	}
}
