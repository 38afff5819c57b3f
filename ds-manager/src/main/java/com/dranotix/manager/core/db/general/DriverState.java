package com.dranotix.manager.core.db.general;

/**
 * The state of an agent's drivers as its status reports it: one bit for each driver, set while the
 * driver is loaded and working.
 */
public final class DriverState
{
    /**
     * The agent's drivers.
     */
    public enum DriverType
    {
        /** The packet filter driver. */
        DRIVER_MPF(0x1),
        /** The stream (payload) filter driver. */
        DRIVER_STREAM(0x2);

        private final int mask;

        DriverType(int mask)
        {
            this.mask = mask;
        }

        public int getMask()
        {
            return mask;
        }
    }

    private DriverState()
    {
    }

    /**
     * Whether the driver is working in the reported state.
     */
    public static boolean getStateForDriver(DriverType driver, int driverState)
    {
        return (driverState & driver.getMask()) != 0;
    }
}
