/*
 * Holds the settings for one agent's IoT link: an id, the client id, the data endpoint, a tenant
 * GUID and a wait in milliseconds. Setters fill it field by field, and equals and hashCode both
 * use all five fields, so two instances built from the same values can stand in for each other as
 * map keys or set members.
 */
package com.pelsavio.ds.comms.iot.protocol;

import java.util.Objects;

public class AgentIoTConfig {
	private String id;
	// AWS IoT client id
	private String clientId;
	// AWS IoT data endpoint
	private String dataEndpoint;
	private String tenantGuid;
	/**
	 * Stays 0 until setWaitMS is called; no range check is made, so a negative value is stored as
	 * given.
	 */
	private int waitMS;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getDataEndpoint() {
		return dataEndpoint;
	}

	public void setDataEndpoint(String dataEndpoint) {
		this.dataEndpoint = dataEndpoint;
	}

	public void setTenantGuid(String tenantGuid) {
		this.tenantGuid = tenantGuid;
	}

	public String getTenantGuid() {
		return tenantGuid;
	}

	public int getWaitMS() {
		return waitMS;
	}

	public void setWaitMS(int waitMS) {
		this.waitMS = waitMS;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AgentIoTConfig)) {
			return false;
		} else {
			AgentIoTConfig other = (AgentIoTConfig) o;
			return Objects.equals(id, other.id) && Objects.equals(clientId, other.clientId)
					&& Objects.equals(dataEndpoint, other.dataEndpoint) && Objects.equals(tenantGuid, other.tenantGuid)
					&& Objects.equals(waitMS, other.waitMS);
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, clientId, dataEndpoint, tenantGuid, waitMS);
	}
}
