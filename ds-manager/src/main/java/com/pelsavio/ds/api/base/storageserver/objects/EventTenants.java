/*
 * Wraps a list of EventTenant objects for the API, serialized under the key eventTenants.
 * withEventTenant appends one element through the inherited add and returns the same list for
 * chaining.
 */
package com.pelsavio.ds.api.base.storageserver.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import io.swagger.annotations.ApiModel;

import java.util.List;

@ApiModel(description = "{\"description\":\"List of EventTenant objects\",\""
		+ "dsmswaggerDocumentTypes\":[\"DSM_SWAGGER_DOC_TYPE:T0\",\"DSM_SWAGGER_DOC_TYPE:DSAAS\"]}")
public class EventTenants extends APIArrayList<EventTenant> {

	public EventTenants withEventTenant(EventTenant eventTenant) {
		add(eventTenant);
		return this;
	}

	@JsonProperty("eventTenants")
	public List<EventTenant> list() {
		return objectList;
	}

}
