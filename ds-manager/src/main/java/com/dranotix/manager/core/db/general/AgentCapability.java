package com.dranotix.manager.core.db.general;

/**
 * The capability flags an agent reports (a bit mask).
 */
public final class AgentCapability
{
    /** The agent acts as a gateway for the agents behind it. */
    public static final int CAPABILITY_GATEWAY = 0x1;
    /** The agent acts as a relay: it fetches the security updates for the agents of its relay group. */
    public static final int CAPABILITY_RELAY = 0x2;

    private AgentCapability()
    {
    }

    public static boolean isGateway(int capabilities)
    {
        return (capabilities & CAPABILITY_GATEWAY) != 0;
    }

    public static boolean isRelay(int capabilities)
    {
        return (capabilities & CAPABILITY_RELAY) != 0;
    }
}
