/*
 * Describes a tenant's event storage for the API: an ID, a name, the user and password used to
 * reach it, and the event types kept there. Each field has a plain setter and a fluent with method
 * that returns the same instance. The ID and the event types are read-only in JSON, so Jackson
 * writes them in responses but ignores them in requests. Name, user and password travel both ways.
 */
package com.pelsavio.ds.api.base.storageserver.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * The description is itself a JSON string, holding the text together with a list of document-type
 * tags, rather than plain text.
 */
@ApiModel(description = "{\"description\":\"Where a tenant's events are stored: the storage and its credentials, and the event types kept there.\",\"dsmswaggerDocumentTypes\":["
		+ "\"DSM_SWAGGER_DOC_TYPE:T0\",\"DSM_SWAGGER_DOC_TYPE:MICROSERVICE\"]}")
@JsonRootName("eventStorageSettings")
public class EventStorageSettings {

	/**
	 * The JSON property is named "ID" rather than "id", to match the getID and setID accessors.
	 */
	@JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "ID of the event storage.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
	private Integer id;

	@ApiModelProperty(value = "Name of the event storage.")
	private String name;

	@ApiModelProperty(value = "User name for the event storage.")
	private String user;

	@ApiModelProperty(value = "Password for the event storage. Returned encrypted with the shared secret and encoded in Base64, only when a shared secret is configured.")
	private String password;

	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "The event types stored.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
	private List<String> eventTypes;

	public Integer getID() {
		return id;
	}

	public void setID(Integer id) {
		this.id = id;
	}

	public EventStorageSettings withID(Integer id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public EventStorageSettings withName(String name) {
		this.name = name;
		return this;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public EventStorageSettings withUser(String user) {
		this.user = user;
		return this;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public EventStorageSettings withPassword(String password) {
		this.password = password;
		return this;
	}

	public List<String> getEventTypes() {
		return eventTypes;
	}

	public void setEventTypes(List<String> eventTypes) {
		this.eventTypes = eventTypes;
	}

	public EventStorageSettings withEventTypes(List<String> eventTypes) {
		this.eventTypes = eventTypes;
		return this;
	}
}
