/*
 * Wraps a list of EventsStorageServer objects, serialized under the key eventsStorageServers and
 * documented for the MICROSERVICE type. withEventStorageServer appends one server through the
 * inherited add and returns this for chaining.
 */
package com.pelsavio.ds.api.base.storageserver.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import io.swagger.annotations.ApiModel;

import java.util.List;

@ApiModel(description = "{\"description\":\"List of EventsStorageServer objects\",\""
		+ "dsmswaggerDocumentTypes\":[\"DSM_SWAGGER_DOC_TYPE:MICROSERVICE\"]}")
public class EventsStorageServers extends APIArrayList<EventsStorageServer> {

	public EventsStorageServers withEventStorageServer(EventsStorageServer eventStorageServer) {
		add(eventStorageServer);
		return this;
	}

	@JsonProperty("eventsStorageServers")
	public List<EventsStorageServer> list() {
		return objectList;
	}

}
