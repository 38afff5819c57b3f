/*
 * Exposes one agent capability, AC, whose fixed integer value is returned through the host
 * capability-map interface.
 */
package com.pelsavio.ds.appcontrol.db.general;

import com.dranotix.manager.core.db.Host;

public enum AgentCapability implements Host.CapabilityMap.IAgentCapability {

    AC(0x80000);

    private int m_capability;

    private AgentCapability(int capability) {
        m_capability = capability;
    }

    public int getCapabilityValue() {
        return m_capability;
    }

}
