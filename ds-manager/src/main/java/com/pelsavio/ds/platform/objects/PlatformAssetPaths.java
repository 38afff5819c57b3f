/*
 * Holds fixed AssetPath constants for the core namespace's shared images, and maps any Color to
 * one of five status-dot images. Each constant is built once, when the class initialises, from
 * CoreNamespace.CNS and a path relative to that namespace. getDotIconAssetPath compares a colour
 * with the small palette in DOT_COLORS. It returns the entry at the same index in DOTS, so those
 * two arrays form one lookup table and must change together.
 */
package com.pelsavio.ds.platform.objects;

import java.awt.Color;

/**
 * The core namespace's images that every screen and plug-in uses: icons
 * ({@code images/icons/<name>.svg}), control images ({@code images/controls/<name>.svg}) and the
 * coloured status dots ({@code images/dots/<colour>.svg}).
 */
public final class PlatformAssetPaths {

    /**
     * Private and empty, so the class cannot be instantiated; it only carries static constants and
     * the static lookup.
     */
    private PlatformAssetPaths() {
    }

    /**
     * This is the only path that is not under images/icons, images/controls or images/dots, and
     * the only GIF; every other path here is an SVG file.
     */
    public static final AssetPath BLANK = new AssetPath(CoreNamespace.CNS, "images/blank.gif");
    /**
     * Constants are declared in the ASCII order of their names, and the T in ICONTROL sorts before
     * the underscore in ICON_. That is why the control images come first.
     */
    public static final AssetPath ICONTROL_BLANK = new AssetPath(CoreNamespace.CNS, "images/controls/blank.svg");
    public static final AssetPath ICONTROL_PARTIAL_CHECK = new AssetPath(CoreNamespace.CNS, "images/controls/partial_check.svg");
    public static final AssetPath ICONTROL_PARTIAL_CHECK_DISABLED = new AssetPath(CoreNamespace.CNS, "images/controls/partial_check_disabled.svg");
    public static final AssetPath ICONTROL_SEARCH_PLUS = new AssetPath(CoreNamespace.CNS, "images/controls/search_plus.svg");
    public static final AssetPath ICON_ACTIVITY_OVERVIEW = new AssetPath(CoreNamespace.CNS, "images/icons/activity_overview.svg");
    public static final AssetPath ICON_AGGREGATED_EVENT = new AssetPath(CoreNamespace.CNS, "images/icons/aggregated_event.svg");
    public static final AssetPath ICON_ALERT = new AssetPath(CoreNamespace.CNS, "images/icons/alert.svg");
    public static final AssetPath ICON_ALERT_CRITICAL = new AssetPath(CoreNamespace.CNS, "images/icons/alert_critical.svg");
    public static final AssetPath ICON_ALERT_WARNING = new AssetPath(CoreNamespace.CNS, "images/icons/alert_warning.svg");
    public static final AssetPath ICON_ATTACK = new AssetPath(CoreNamespace.CNS, "images/icons/attack.svg");
    public static final AssetPath ICON_CERTIFICATE = new AssetPath(CoreNamespace.CNS, "images/icons/certificate.svg");
    public static final AssetPath ICON_CERTIFICATE_OFFLINE = new AssetPath(CoreNamespace.CNS, "images/icons/certificate_offline.svg");
    public static final AssetPath ICON_CHECK = new AssetPath(CoreNamespace.CNS, "images/icons/check.svg");
    public static final AssetPath ICON_DOWNLOAD = new AssetPath(CoreNamespace.CNS, "images/icons/download.svg");
    public static final AssetPath ICON_ERROR = new AssetPath(CoreNamespace.CNS, "images/icons/error.svg");
    public static final AssetPath ICON_EVENT = new AssetPath(CoreNamespace.CNS, "images/icons/event.svg");
    public static final AssetPath ICON_EVENT_HISTORY = new AssetPath(CoreNamespace.CNS, "images/icons/event_history.svg");
    /**
     * The dot constants keep the ICON_ prefix although their files are under images/dots. They are
     * the values that DOTS hands back from the colour lookup.
     */
    public static final AssetPath ICON_GREEN = new AssetPath(CoreNamespace.CNS, "images/dots/green.svg");
    public static final AssetPath ICON_GREY = new AssetPath(CoreNamespace.CNS, "images/dots/grey.svg");
    public static final AssetPath ICON_HELP = new AssetPath(CoreNamespace.CNS, "images/icons/help.svg");
    public static final AssetPath ICON_HELP_SEARCH = new AssetPath(CoreNamespace.CNS, "images/icons/help_search.svg");
    public static final AssetPath ICON_HOST = new AssetPath(CoreNamespace.CNS, "images/icons/host.svg");
    public static final AssetPath ICON_IM_GREEN = new AssetPath(CoreNamespace.CNS, "images/icons/im_green.svg");
    public static final AssetPath ICON_INFO = new AssetPath(CoreNamespace.CNS, "images/icons/info.svg");
    public static final AssetPath ICON_INTERFACE_MULTIPLE = new AssetPath(CoreNamespace.CNS, "images/icons/interface_multiple.svg");
    public static final AssetPath ICON_IP_ORANGE = new AssetPath(CoreNamespace.CNS, "images/icons/ip_orange.svg");
    public static final AssetPath ICON_LIST = new AssetPath(CoreNamespace.CNS, "images/icons/list.svg");
    public static final AssetPath ICON_MANAGER = new AssetPath(CoreNamespace.CNS, "images/icons/manager.svg");
    public static final AssetPath ICON_MANAGER_DISABLED = new AssetPath(CoreNamespace.CNS, "images/icons/manager_disabled.svg");
    public static final AssetPath ICON_MANAGER_FIPS = new AssetPath(CoreNamespace.CNS, "images/icons/manager_fips.svg");
    public static final AssetPath ICON_MANAGER_FIPS_DISABLED = new AssetPath(CoreNamespace.CNS, "images/icons/manager_fips_disabled.svg");
    public static final AssetPath ICON_MANAGER_NODE_STATUS = new AssetPath(CoreNamespace.CNS, "images/icons/manager_node_status.svg");
    public static final AssetPath ICON_MULTI_EVENT = new AssetPath(CoreNamespace.CNS, "images/icons/multi_event.svg");
    public static final AssetPath ICON_NOT_SUPPORTED = new AssetPath(CoreNamespace.CNS, "images/icons/not_supported.svg");
    public static final AssetPath ICON_ORANGE = new AssetPath(CoreNamespace.CNS, "images/dots/orange.svg");
    public static final AssetPath ICON_PLUGIN_START = new AssetPath(CoreNamespace.CNS, "images/icons/plugin_start.svg");
    public static final AssetPath ICON_PLUGIN_STOP = new AssetPath(CoreNamespace.CNS, "images/icons/plugin_stop.svg");
    public static final AssetPath ICON_RANSOMWARE = new AssetPath(CoreNamespace.CNS, "images/icons/ransomware.svg");
    public static final AssetPath ICON_RECOMMENDATION_ASSIGN = new AssetPath(CoreNamespace.CNS, "images/icons/recommendation_assign.svg");
    public static final AssetPath ICON_RECOMMENDATION_ASSIGN_PARTIAL = new AssetPath(CoreNamespace.CNS, "images/icons/recommendation_assign_partial.svg");
    public static final AssetPath ICON_RECOMMENDATION_CLEAR = new AssetPath(CoreNamespace.CNS, "images/icons/recommendation_clear.svg");
    public static final AssetPath ICON_RECOMMENDATION_SCAN = new AssetPath(CoreNamespace.CNS, "images/icons/recommendation_scan.svg");
    public static final AssetPath ICON_RECOMMENDATION_SCAN_CANCEL = new AssetPath(CoreNamespace.CNS, "images/icons/recommendation_scan_cancel.svg");
    public static final AssetPath ICON_RED = new AssetPath(CoreNamespace.CNS, "images/dots/red.svg");
    public static final AssetPath ICON_SECURITY_UPDATE = new AssetPath(CoreNamespace.CNS, "images/icons/security_update.svg");
    public static final AssetPath ICON_SETTINGS = new AssetPath(CoreNamespace.CNS, "images/icons/settings.svg");
    public static final AssetPath ICON_SMART_FOLDER = new AssetPath(CoreNamespace.CNS, "images/icons/smart_folder.svg");
    public static final AssetPath ICON_SMART_FOLDER_GENERATED = new AssetPath(CoreNamespace.CNS, "images/icons/smart_folder_generated.svg");
    public static final AssetPath ICON_SOFTWARE_UPDATE = new AssetPath(CoreNamespace.CNS, "images/icons/software_update.svg");
    public static final AssetPath ICON_TENANTS = new AssetPath(CoreNamespace.CNS, "images/icons/tenants.svg");
    public static final AssetPath ICON_USER = new AssetPath(CoreNamespace.CNS, "images/icons/user.svg");
    public static final AssetPath ICON_WARNING = new AssetPath(CoreNamespace.CNS, "images/icons/warning.svg");
    /**
     * Unlike the other dots this one is private, so code outside this class gets the yellow dot
     * only through getDotIconAssetPath, with a colour nearest to Color.YELLOW.
     */
    private static final AssetPath ICON_YELLOW = new AssetPath(CoreNamespace.CNS, "images/dots/yellow.svg");

    /**
     * Reference palette, index-aligned with DOTS: entry i here is the colour that selects DOTS[i].
     * Color.darker scales each channel by 0.7, so the green entry is (0,178,0) rather than
     * (0,255,0). Orange is (255,200,0) and grey is (128,128,128).
     */
    private static final Color[] DOT_COLORS = { Color.GREEN.darker(), Color.YELLOW, Color.ORANGE, Color.RED, Color.GRAY };
    /**
     * Declared after the fields it lists, because static fields initialise in textual order. It
     * needs at least as many entries as DOT_COLORS, since the index the loop picks from DOT_COLORS
     * is used here directly.
     */
    private static final AssetPath[] DOTS = { ICON_GREEN, ICON_YELLOW, ICON_ORANGE, ICON_RED, ICON_GREY };

    /**
     * @return the status dot whose colour is closest to the colour (graph series use the dot of
     *         their colour in legends)
     */
    public static AssetPath getDotIconAssetPath(Color color) {
        // A null colour skips the distance search and gets the grey dot.
        if (color == null) {
            return ICON_GREY;
        }
        // Because bestDistance starts at Long.MAX_VALUE, the first palette entry always wins the
        // first comparison. So best holds a valid index after the loop for any non-null colour.
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < DOT_COLORS.length; i++) {
            // Only red, green and blue are compared, so alpha has no effect. The sum of squared
            // channel differences is at most 3 × 255² = 195075. Leaving out the square root keeps
            // the distances in the same order.
            long dr = color.getRed() - DOT_COLORS[i].getRed();
            long dg = color.getGreen() - DOT_COLORS[i].getGreen();
            long db = color.getBlue() - DOT_COLORS[i].getBlue();
            long d = dr * dr + dg * dg + db * db;
            // Strict less-than keeps the earlier palette entry on a tie, so the order of
            // DOT_COLORS breaks ties.
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        // Example: for (200,50,50) the squared distances are 58884 to dark green, 47550 to yellow,
        // 28025 to orange, 8025 to red and 17352 to grey, so the red dot is returned.
        return DOTS[best];
    }
}
