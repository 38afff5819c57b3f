package com.dranotix.manager.core;

import com.dranotix.commoncore.general.AgentVersion;

/**
 * The agent versions at which the manager's handling of agents changes.
 */
public class AgentVersionInfo
{
    /** Agents from this version report a capability bitmap of the modules they can run. */
    public static final AgentVersion agentVersionSupportingCapabilityMask = new AgentVersion(10, 0, 0, 0);

    /** Agents from this version report the real-time integrity monitoring capability in the bitmap. */
    public static final AgentVersion agentVersionSupportingRTCapabilityMask = new AgentVersion(11, 0, 0, 0);

    /** The first agent version delivered as a core package with separate feature modules. */
    public static final AgentVersion agentVersionLego = new AgentVersion(10, 0, 0, 0);

    /** From this version the agent no longer ships the filter driver for combined mode. */
    public static final AgentVersion agentVersionThatDoesNotSupportFilterDriver = new AgentVersion(20, 0, 0, 0);

    /** Managing agents below this version shows a warning. */
    public static final AgentVersion warnWhenManagingBelow = new AgentVersion(10, 0, 0, 0);

    /** The appliance built on RHEL 6. */
    public static final AgentVersion applianceRHEL6Version = new AgentVersion(10, 0, 0, 0);

    /** Relays below this version can no longer serve this manager's agents. */
    public static final AgentVersion relaySupportVersion = new AgentVersion(Version.ProductMajor, 0, 0, 0);
}
