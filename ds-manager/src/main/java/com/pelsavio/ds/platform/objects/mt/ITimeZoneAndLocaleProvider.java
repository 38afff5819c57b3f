package com.pelsavio.ds.platform.objects.mt;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Anything that knows how to present text and times to its user: contexts and sessions.
 */
public interface ITimeZoneAndLocaleProvider {
    Locale getLocale();

    TimeZone getTimeZone();

    /**
     * @return 12 or 24 (hour clock)
     */
    int getTimeFormat();
}
