/*
 * Holds one tenant's protection seconds in two running sums, split by whether each period has a
 * stop date yet. TenantHostUsageAggregatePeer makes one per tenant and feeds it every selected
 * period with a single shared now.
 */
package com.dranotix.manager.core.db;

/**
 * A tenant's total protection time: of its closed periods and of its periods still open (up to
 * when it was computed).
 */
public class TenantHostUsageAggregate
{
    private final Integer tenantID;
    private long protectionSecondsClosed;
    private long protectionSecondsOpen;

    public TenantHostUsageAggregate(Integer tenantID)
    {
        this.tenantID = tenantID;
    }

    public Integer getTenantID()
    {
        return tenantID;
    }

    public long getProtectionSecondsClosed()
    {
        return protectionSecondsClosed;
    }

    public long getProtectionSecondsOpen()
    {
        return protectionSecondsOpen;
    }

    /**
     * Integer division drops the remainder: 5400 closed seconds give 1 hour.
     */
    public long getProtectionHoursClosed()
    {
        return protectionSecondsClosed / 3600;
    }

    public long getProtectionHoursOpen()
    {
        return protectionSecondsOpen / 3600;
    }

    /**
     * A period with no stop date counts as open and is measured up to now. The seconds come from
     * getProtectionSeconds, which gives 0 when there is no start date.
     */
    void add(TenantHostUsage usage, java.util.Date now)
    {
        long seconds = usage.getProtectionSeconds(now);
        if (usage.getProtectionStopDate() == null)
        {
            protectionSecondsOpen += seconds;
        }
        else
        {
            protectionSecondsClosed += seconds;
        }
    }
}
