/*
 * Enum with a single constant, LI, whose capability value 32 is returned by getCapabilityValue
 * through the host capability map interface.
 */
package com.pelsavio.ds.loginspection.db.general;

import com.dranotix.manager.core.db.Host;

public enum AgentCapability implements Host.CapabilityMap.IAgentCapability {

	LI(32),
	;

	private int m_capability;
	
	private AgentCapability(
		int capability
	) {
		m_capability = capability;
	}

	public int getCapabilityValue() {
		return m_capability;
	}

}
