/*
 * Records the observed state of one agent's MQTT connection: whether it is online, its local and
 * remote addresses, the client alias, the last error text and when it was last online. Each field
 * is set on its own through a setter with no cross-checks, so online can be false while
 * lastOnlineDate still holds an earlier instant.
 */
package com.pelsavio.ds.comms.iot.protocol;

import java.time.Instant;
import java.util.Objects;

public class AgentIoTConnection {
	private boolean online;
	// AWS MQTT connection local address
	private String localAddr;
	// AWS MQTT connection remote address
	private String remoteAddr;
	// AWS MQTT client id
	private String alias;
	private String lastError;
	/**
	 * Null until set; an Instant is a point on the UTC timeline, so two values compare correctly
	 * without any time zone conversion.
	 */
	private Instant lastOnlineDate;

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public String getLocalAddr() {
		return localAddr;
	}

	public void setLocalAddr(String localAddr) {
		this.localAddr = localAddr;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getLastError() {
		return lastError;
	}

	public void setLastError(String lastError) {
		this.lastError = lastError;
	}

	public Instant getLastOnlineDate() {
		return lastOnlineDate;
	}

	public void setLastOnlineDate(Instant lastOnlineDate) {
		this.lastOnlineDate = lastOnlineDate;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AgentIoTConnection)) {
			return false;
		} else {
			AgentIoTConnection other = (AgentIoTConnection) o;
			// All six fields take part, so two snapshots that differ only in their lastError text
			// are unequal; a null field matches only null.
			return Objects.equals(online, other.online) && Objects.equals(localAddr, other.localAddr)
					&& Objects.equals(remoteAddr, other.remoteAddr) && Objects.equals(alias, other.alias)
					&& Objects.equals(lastError, other.lastError)
					&& Objects.equals(lastOnlineDate, other.lastOnlineDate);
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(online, localAddr, remoteAddr, alias, lastError, lastOnlineDate);
	}
}
