/*
 * Bundles an agent's IoT configuration with its connection state into one response object.
 * Equality and hashing delegate to those two objects' own equals and hashCode, so two payloads
 * match when both parts match or are both null.
 */
package com.pelsavio.ds.comms.iot.protocol;

import java.util.Objects;

public class AgentIoTRespPayload {
	private AgentIoTConfig config;
	private AgentIoTConnection connection;

	public AgentIoTConfig getConfig() {
		return config;
	}

	public void setConfig(AgentIoTConfig config) {
		this.config = config;
	}

	public AgentIoTConnection getConnection() {
		return connection;
	}

	public void setConnection(AgentIoTConnection connection) {
		this.connection = connection;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AgentIoTRespPayload)) {
			return false;
		} else {
			AgentIoTRespPayload other = (AgentIoTRespPayload) o;
			return Objects.equals(config, other.config) && Objects.equals(connection, other.connection);
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(config, connection);
	}
}
