/*
 * Enum giving the FW and DPI agent capabilities distinct single-bit integer values, returned
 * through the host capability interface.
 */
package com.pelsavio.ds.network.db.general;

import com.dranotix.manager.core.db.Host;

public enum AgentCapability implements Host.CapabilityMap.IAgentCapability {

    FW(0x4),
    DPI(0x8);

    private int m_capability;

    AgentCapability(int capability) {
        m_capability = capability;
    }

    public int getCapabilityValue() {
        return m_capability;
    }
}
