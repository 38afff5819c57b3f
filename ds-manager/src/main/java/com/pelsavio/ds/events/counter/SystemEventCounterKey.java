/*
 * An immutable counter key of event number, tenant GUID, agent version and platform, any of which
 * may be null. hashCode and equals use all four fields, so events with the same values share one
 * map entry.
 */
package com.pelsavio.ds.events.counter;

import java.util.Objects;

public class SystemEventCounterKey {
	private final Integer eventNumber;
	private final String tenantGUID;
	private final String hostAgentVersion;
	private final String platform;
	
	public SystemEventCounterKey(Integer eventNumber, String tenantGUID,
			String hostAgentVersion, String platform) {
		super();
		this.eventNumber = eventNumber;
		this.tenantGUID = tenantGUID;
		this.hostAgentVersion = hostAgentVersion;
		this.platform = platform;
	}

	public Integer getEventNumber() {
		return eventNumber;
	}

	public String getTenantGUID() {
		return tenantGUID;
	}

	public String getHostAgentVersion() {
		return hostAgentVersion;
	}

	public String getPlatform() {
		return platform;
	}

	@Override
	public int hashCode() {
		return Objects.hash(eventNumber, hostAgentVersion, platform, tenantGUID);
	}

	/**
	 * Objects.equals treats two nulls as equal, so events missing the same fields still match. The
	 * getClass check keeps a subclass instance from equalling this class.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SystemEventCounterKey other = (SystemEventCounterKey) obj;
		return Objects.equals(eventNumber, other.eventNumber)
				&& Objects.equals(hostAgentVersion, other.hostAgentVersion) && Objects.equals(platform, other.platform)
				&& Objects.equals(tenantGUID, other.tenantGUID);
	}
}
