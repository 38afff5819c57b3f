/*
 * Declares shared administrator setting keys as constants. Each is an AdminSettingKey made from
 * the core namespace and a fixed name string, so callers use these constants directly and no
 * plug-in namespace takes part in naming them.
 */
package com.pelsavio.ds.platform.objects;

/**
 * The administrator settings (preferences) that every screen shares.
 */
public final class PlatformSettingsKeys {

    /**
     * Private and empty, since the class only carries constants and nothing should create an
     * instance of it.
     */
    private PlatformSettingsKeys() {
    }

    public static final AdminSettingKey PAGE_SIZE = new AdminSettingKey(CoreNamespace.CNS, "pageSize");
    public static final AdminSettingKey MAX_DATABASE_ROWS = new AdminSettingKey(CoreNamespace.CNS, "maxDatabaseRows");
    public static final AdminSettingKey PERSIST_ADVANCED_SEARCH = new AdminSettingKey(CoreNamespace.CNS, "persistAdvancedSearch");
    public static final AdminSettingKey PERSIST_HOST_FILTER = new AdminSettingKey(CoreNamespace.CNS, "persistHostFilter");
    public static final AdminSettingKey PERSIST_TIME_FILTER = new AdminSettingKey(CoreNamespace.CNS, "persistTimeFilter");
    public static final AdminSettingKey PERSIST_TAG_FILTER = new AdminSettingKey(CoreNamespace.CNS, "persistTagFilter");
    public static final AdminSettingKey SHOW_TOTAL_EVENT_NUM_IN_SEARCH = new AdminSettingKey(CoreNamespace.CNS, "showTotalEventNumInSearch");
    public static final AdminSettingKey HIDE_UNLICENSED_MODULES = new AdminSettingKey(CoreNamespace.CNS, "hideUnlicensedModules");
    /**
     * The four refresh-rate keys below differ only in their name strings. How a value is read or
     * stored is left to AdminSettingKey.
     */
    public static final AdminSettingKey STATUS_REFRESH_RATE = new AdminSettingKey(CoreNamespace.CNS, "statusRefreshRate");
    public static final AdminSettingKey HOSTS_REFRESH_RATE = new AdminSettingKey(CoreNamespace.CNS, "hostsRefreshRate");
    public static final AdminSettingKey ALERTS_REFRESH_RATE = new AdminSettingKey(CoreNamespace.CNS, "alertsRefreshRate");
    public static final AdminSettingKey HOST_GENERAL_REFRESH_RATE = new AdminSettingKey(CoreNamespace.CNS, "hostGeneralRefreshRate");
}
