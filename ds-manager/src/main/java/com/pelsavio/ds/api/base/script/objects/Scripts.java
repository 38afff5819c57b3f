/*
 * API wrapper for a list of script names. The constructor adopts the given list itself as
 * objectList, `list` exposes it under the JSON property scripts, and `withScript` appends one name
 * and returns this for chaining.
 */
package com.pelsavio.ds.api.base.script.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import io.swagger.annotations.ApiModel;

import java.util.List;

@ApiModel(description = "{\"description\":\"List of Script objects\",\"dsmswaggerDocumentTypes\":[\"DSM_SWAGGER_DOC_TYPE:T0\"]}")
public class Scripts extends APIArrayList<String> {

	public Scripts(List<String> scripts) {
		this.objectList = scripts;
	}
	public Scripts withScript(String script) {
		this.add(script);
		return this;
	}

	@JsonProperty("scripts")
	public List<String> list() {
		return this.objectList;
	}
}
