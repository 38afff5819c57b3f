package com.dranotix.manager.core.db.general;

/**
 * The capability flags an agent reports (a bit mask).
 */
public final class AgentCapability
{
    /** The agent acts as a gateway for the agents behind it. */
    public static final int CAPABILITY_GATEWAY = 0x1;

    private AgentCapability()
    {
    }

    public static boolean isGateway(int capabilities)
    {
        return (capabilities & CAPABILITY_GATEWAY) != 0;
    }
}
