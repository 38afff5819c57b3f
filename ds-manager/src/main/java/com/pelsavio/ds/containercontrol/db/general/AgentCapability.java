/*
 * Declares the container control agent capability as a single bit flag, 0x20000000, exposed
 * through the host capability interface.
 */
package com.pelsavio.ds.containercontrol.db.general;

import com.dranotix.manager.core.db.Host;

public enum AgentCapability implements Host.CapabilityMap.IAgentCapability
{	
	CCTRL(0x20000000);   

	private int m_capability;

	AgentCapability(int i)
	{
		m_capability = i;
	}
	public int getCapabilityValue()
	{
		return m_capability;
	}
}
