package com.pelsavio.ds.integrity.db.general;

import com.dranotix.manager.core.db.Host;

/**
 * Holds the bit values which can be combined to control what functions are enabled on the Agent.
 */
public enum AgentCapability implements Host.CapabilityMap.IAgentCapability {
    /**
     * Each constant is one distinct bit, so values can be OR'd into one capability mask.
     */
    IM(0x0010),
    IM_RT(0x8000);

    private int m_capability;

    AgentCapability(int capability) {
        m_capability = capability;
    }

    @Override
    public int getCapabilityValue() {
        return m_capability;
    }

}
