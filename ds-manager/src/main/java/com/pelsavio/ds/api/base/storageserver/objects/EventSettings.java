/*
 * Wraps a list of EventSetting objects for the API, serialized under the key eventSettings.
 * withEventSetting appends one element through the inherited add and returns the same list so
 * calls can be chained.
 */
package com.pelsavio.ds.api.base.storageserver.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import io.swagger.annotations.ApiModel;

import java.util.List;

@ApiModel(description = "{\"description\":\"List of EventSetting objects\",\""
		+ "dsmswaggerDocumentTypes\":[\"DSM_SWAGGER_DOC_TYPE:T0\",\"DSM_SWAGGER_DOC_TYPE:DSAAS\"]}")
public class EventSettings extends APIArrayList<EventSetting> {

	public EventSettings withEventSetting(EventSetting eventSetting) {
		add(eventSetting);
		return this;
	}

	@JsonProperty("eventSettings")
	public List<EventSetting> list() {
		return objectList;
	}

}
