package com.pelsavio.ds.platform.objects.protocol;

/**
 * A module's scan settings in the security configuration (its scan cache settings).
 */
public class ScanSettingsSet {
    private ConfigurationSet scanCacheSettings;

    public ConfigurationSet getScanCacheSettings() {
        return scanCacheSettings;
    }

    public void setScanCacheSettings(ConfigurationSet scanCacheSettings) {
        this.scanCacheSettings = scanCacheSettings;
    }
}
