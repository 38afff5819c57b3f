/*
 * Models one event-storage database server as a Jackson/Swagger API object. Nine fields describe
 * its identity, connection details, credentials, server type and state, and each has a getter, a
 * setter and a with-method that returns this for chaining. Two nested enums pair an integer code
 * with the lower-case name used in JSON. equals and hashCode use all nine fields, so two instances
 * are equal only when every field matches, including the password. The Swagger model is tagged
 * only for the MICROSERVICE document type, while the sibling event objects use T0 and DSAAS.
 */
package com.pelsavio.ds.api.base.storageserver.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.dranotix.manager.core.db.DatabaseServerType;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@ApiModel(description = "{\"description\":\"EventsStorageServer details.\","
		+ "\"dsmswaggerDocumentTypes\":[\"DSM_SWAGGER_DOC_TYPE:MICROSERVICE\"]}")
@JsonRootName("eventsStorageServer")
public class EventsStorageServer {

	/**
	 * Maps each supported storage server type to the integer code of the matching core
	 * DatabaseServerType. POSTGRES therefore carries the same code as
	 * DatabaseServerType.POSTGRESQL, and its JSON name is postgres.
	 */
	public static enum StorageServerType implements APIEnum {

		@JsonProperty("postgres")
		POSTGRES(DatabaseServerType.POSTGRESQL.getDatabaseServerTypeCode());

		private final int value;

		@Override
		public int getValue() {
			return value;
		}

		private StorageServerType(int value) {
			this.value = value;
		}

		/**
		 * Finds the constant for a stored integer code by passing the code and every constant to
		 * the shared APIEnum helper.
		 */
		public static StorageServerType forValue(int val) {
			return APIEnum.forValue(val, values());
		}
	}

	/**
	 * States of an event storage, each with a fixed integer code and a JSON name; for example,
	 * NOT_ACCEPTING_TENANTS has code 30 and is written as not-accepting-tenants. The codes are not
	 * consecutive, so look constants up through forValue and not by ordinal: ordinal 1 is
	 * NOT_ACCEPTING_TENANTS, but no constant has code 1.
	 */
	public static enum StorageState implements APIEnum {

		@JsonProperty("active")
		ACTIVE(10),

		@JsonProperty("not-accepting-tenants")
		NOT_ACCEPTING_TENANTS(30),

		@JsonProperty("db-writer")
		DB_WRITER(99),;

		private final int value;

		@Override
		public int getValue() {
			return value;
		}

		private StorageState(int value) {
			this.value = value;
		}

		public static StorageState forValue(int val) {
			return APIEnum.forValue(val, values());
		}
	}

	/**
	 * Because of READ_ONLY, Jackson writes this field as ID in responses but ignores ID in request
	 * bodies. Server code can still assign it through setEventStorageID or withEventStorageID.
	 */
	@JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "ID of the event storage server (database). Searchable as ID.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
	private Integer eventStorageID;

	public Integer getEventStorageID() {
		return eventStorageID;
	}

	public void setEventStorageID(Integer eventDatabaseID) {
		this.eventStorageID = eventDatabaseID;
	}

	public EventsStorageServer withEventStorageID(Integer eventDatabaseID) {
		this.eventStorageID = eventDatabaseID;
		return this;
	}

	@ApiModelProperty("Name of the primary storage (e.g., database name).")
	private String storageName;

	public String getStorageName() {
		return storageName;
	}

	public void setStorageName(String databaseName) {
		this.storageName = databaseName;
	}

	public EventsStorageServer withStorageName(String databaseName) {
		this.storageName = databaseName;
		return this;
	}

	@ApiModelProperty("Description of the event storage.")
	private String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public EventsStorageServer withDescription(String description) {
		this.description = description;
		return this;
	}

	@ApiModelProperty("IP address or hostname of the event database. Can include port number.")
	private String hostname;

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public EventsStorageServer withHostname(String hostname) {
		this.hostname = hostname;
		return this;
	}

	@ApiModelProperty("Username of the event database.")
	private String username;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public EventsStorageServer withUsername(String username) {
		this.username = username;
		return this;
	}

	@ApiModelProperty("Password of the event database.")
	private String password;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public EventsStorageServer withPassword(String password) {
		this.password = password;
		return this;
	}

	@ApiModelProperty("Storage server type of the event database.")
	private StorageServerType storageServerType;

	public StorageServerType getStorageServerType() {
		return storageServerType;
	}

	public void setStorageServerType(StorageServerType databaseServerType) {
		this.storageServerType = databaseServerType;
	}

	/**
	 * Fluent counterpart of setStorageServerType: despite its name, it assigns storageServerType
	 * and returns this.
	 */
	public EventsStorageServer withDatabaseServerType(StorageServerType databaseServerType) {
		this.storageServerType = databaseServerType;
		return this;
	}

	@ApiModelProperty("State of the event storage.")
	private StorageState storageState;

	public StorageState getStorageState() {
		return storageState;
	}

	public void setStorageState(StorageState databaseState) {
		this.storageState = databaseState;
	}

	public EventsStorageServer withStorageState(StorageState databaseState) {
		this.storageState = databaseState;
		return this;
	}

	@ApiModelProperty("Extra connection parameters for the event storage.")
	private String connectionParameters;

	public String getConnectionParameters() {
		return connectionParameters;
	}

	public void setConnectionParameters(String connectionParameters) {
		this.connectionParameters = connectionParameters;
	}

	public EventsStorageServer withConnectionParameters(String connectionParameters) {
		this.connectionParameters = connectionParameters;
		return this;
	}

	/**
	 * Hashes the same nine fields that equals compares, so equal objects get equal hash codes;
	 * keep the two field lists in step when adding a field. HashCodeBuilder requires both seed
	 * numbers to be odd and throws on an even one.
	 */
	@Override
	public int hashCode() {
		// @formatter:off
		return new HashCodeBuilder(37, 67)
				.append(connectionParameters)
				.append(description)
				.append(eventStorageID)
				.append(hostname)
				.append(password)
				.append(storageName)
				.append(storageServerType)
				.append(storageState)
				.append(username)
				.toHashCode();
		// @formatter:on
	}

	/**
	 * Value equality over all nine fields, with EqualsBuilder treating two nulls as equal per
	 * field. The getClass test means an instance never equals a subclass instance, even when every
	 * field is identical.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EventsStorageServer rhs = (EventsStorageServer) obj;
		// @formatter:off
		return new EqualsBuilder()
				.append(connectionParameters, rhs.connectionParameters)
				.append(description, rhs.description)
				.append(eventStorageID, rhs.eventStorageID)
				.append(hostname, rhs.hostname)
				.append(password, rhs.password)
				.append(storageName, rhs.storageName)
				.append(storageServerType, rhs.storageServerType)
				.append(storageState, rhs.storageState)
				.append(username, rhs.username)
				.isEquals();
		// @formatter:on
	}

}
