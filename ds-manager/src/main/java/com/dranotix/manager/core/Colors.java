package com.dranotix.manager.core;

import java.awt.Color;

/**
 * The colours of the console's graphs: computer states, event severities, alert severities, and
 * a row of distinct colours for series without a meaning of their own.
 */
public class Colors
{
    public static final Color HOST_ONLINE = new Color(0x3F, 0xA5, 0x3F);
    public static final Color HOST_WARNING = new Color(0xF2, 0x9C, 0x1F);
    public static final Color HOST_CRITICAL = new Color(0xD9, 0x2B, 0x2B);
    public static final Color HOST_UNMANAGED = new Color(0xA0, 0xA0, 0xA0);

    public static final Color EVENT_INFO = new Color(0x4A, 0x8B, 0xD0);
    public static final Color EVENT_WARNING = new Color(0xF2, 0x9C, 0x1F);
    public static final Color EVENT_ERROR = new Color(0xD9, 0x2B, 0x2B);

    public static final Color ALERT_WARNING = new Color(0xF2, 0xD0, 0x1F);
    public static final Color ALERT_CRITICAL = new Color(0xD9, 0x2B, 0x2B);

    /** Ten distinct colours for the slices or series of a graph. */
    public static final Color[] RANDOM_COLORS = {
        new Color(0x4A, 0x8B, 0xD0),
        new Color(0x3F, 0xA5, 0x3F),
        new Color(0xF2, 0x9C, 0x1F),
        new Color(0x9B, 0x59, 0xB6),
        new Color(0xD9, 0x2B, 0x2B),
        new Color(0x1A, 0xBC, 0x9C),
        new Color(0x8E, 0x6C, 0x3A),
        new Color(0xE8, 0x4C, 0x9A),
        new Color(0x34, 0x49, 0x5E),
        new Color(0xB8, 0xC4, 0x1F),
    };
}
