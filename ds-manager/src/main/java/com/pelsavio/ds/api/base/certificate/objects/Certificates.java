/*
 * Wraps a list of Certificate objects so that, in JSON, the list appears as the "certificates"
 * property, read from the inherited objectList.
 */
package com.pelsavio.ds.api.base.certificate.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIArrayList;

import io.swagger.annotations.ApiModel;

import java.util.List;

@JsonRootName("certificates")
@ApiModel(description = "List of certificates")
public class Certificates extends APIArrayList<Certificate> {

	@JsonProperty("certificates")
	public List<Certificate> list() {
		return objectList;
	}
}
