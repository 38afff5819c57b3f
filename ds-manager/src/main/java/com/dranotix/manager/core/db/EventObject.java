package com.dranotix.manager.core.db;

/**
 * What the event tables share: the origin of an event, the component that recorded it. The
 * Origin column of the module event tables holds one of these codes; each has the label
 * PlatformResources.getOriginResource(origin) ("all.eventOrigin." + code).
 */
public final class EventObject
{
    /** Recorded by the agent on the computer. */
    public static final int ORIGIN_AGENT = 0;

    /** Recorded by a virtual appliance protecting the computer without an agent. */
    public static final int ORIGIN_APPLIANCE = 1;

    /** Recorded by the manager itself. */
    public static final int ORIGIN_MANAGER = 2;

    /** Every origin, in the order that search lists offer them. */
    public static final int[] ALL_ORIGINS = { ORIGIN_AGENT, ORIGIN_APPLIANCE, ORIGIN_MANAGER };

    private EventObject()
    {
    }
}
