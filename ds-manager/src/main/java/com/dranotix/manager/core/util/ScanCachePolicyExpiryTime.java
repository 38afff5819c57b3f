package com.dranotix.manager.core.util;

/**
 * How long a scan cache keeps a scan result: the choices of the scan cache policy screen, each
 * with its time in seconds (the value stored as a policy's ExpiryTime; 0 keeps results for ever).
 * The screen labels them in order with "scanCachePolicyObjectProperties.expiryTime." + 0, 10,
 * 20, ...
 */
public enum ScanCachePolicyExpiryTime
{
    NEVER(0),
    ONE_HOUR(60 * 60),
    ONE_DAY(24 * 60 * 60),
    ONE_WEEK(7 * 24 * 60 * 60),
    THIRTY_DAYS(30 * 24 * 60 * 60);

    private final int seconds;
    private String displayString;

    ScanCachePolicyExpiryTime(int seconds)
    {
        this.seconds = seconds;
    }

    /** The time in seconds, as stored; 0 for ever. */
    public int getValue()
    {
        return seconds;
    }

    public String getDisplayString()
    {
        return displayString == null ? name() : displayString;
    }

    public void setDisplayString(String displayString)
    {
        this.displayString = displayString;
    }

    /** The choice of a stored time; a time that is no choice gets the nearest longer one. */
    public static ScanCachePolicyExpiryTime fromValue(Integer seconds)
    {
        if (seconds == null || seconds.intValue() <= 0)
        {
            return NEVER;
        }
        for (ScanCachePolicyExpiryTime time : values())
        {
            if (time != NEVER && time.seconds >= seconds.intValue())
            {
                return time;
            }
        }
        return THIRTY_DAYS;
    }
}
