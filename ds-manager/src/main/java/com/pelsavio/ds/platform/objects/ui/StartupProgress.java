package com.pelsavio.ds.platform.objects.ui;

import java.util.Locale;

import com.pelsavio.ds.platform.objects.Resource;

/**
 * What the manager is doing while it starts (installing, upgrading or starting a plug-in), as the
 * page shown during start-up reports it.
 */
public final class StartupProgress {

    private static volatile Resource current;
    private static volatile long lastChanged;

    private StartupProgress() {
    }

    public static void set(Resource resource) {
        current = resource;
        lastChanged = System.currentTimeMillis();
    }

    /** The current step, or null before the first (and after {@link #clear()}). */
    public static Resource get() {
        return current;
    }

    /** The current step in the locale, or "" when none. */
    public static String getString(Locale locale) {
        Resource r = current;
        return r == null ? "" : r.getString(locale);
    }

    /** When the step was last set (epoch milliseconds; 0 if never). */
    public static long getLastChanged() {
        return lastChanged;
    }

    public static void clear() {
        current = null;
        lastChanged = System.currentTimeMillis();
    }
}
