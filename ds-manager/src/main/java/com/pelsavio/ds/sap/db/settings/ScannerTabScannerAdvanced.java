package com.pelsavio.ds.sap.db.settings;

import com.dranotix.manager.core.db.Host;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.sap.SAPPluginConstants;

/**
 * Which computers the SAP scanner can protect: Linux agents only, not relays.
 */
public class ScannerTabScannerAdvanced {

    public static final Resource WARNING_PLATFORM_IS_RELAY = new Resource(SAPPluginConstants.NAMESPACE, "warning.platformIsRelay");
    public static final Resource WARNING_PLATFORM_NOT_SUPPORTED = new Resource(SAPPluginConstants.NAMESPACE, "warning.platformNotSupported");

    public enum PlatformSupport {
        PlatformSupported,
        PlatformWindowsNotSupported,
        PlatformOtherNotSupported
    }

    /**
     * Linux platforms are supported; Windows and every other platform (or none reported yet) are
     * not.
     */
    public static PlatformSupport isSAPSupportedPlatform(Host host) {
        String platform = host.getPlatform();
        if (platform == null) {
            return PlatformSupport.PlatformOtherNotSupported;
        }
        String trimmed = platform.trim();
        if (trimmed.startsWith("Microsoft Windows") || trimmed.startsWith("Windows")) {
            return PlatformSupport.PlatformWindowsNotSupported;
        }
        if (trimmed.toLowerCase().contains("linux")) {
            return PlatformSupport.PlatformSupported;
        }
        return PlatformSupport.PlatformOtherNotSupported;
    }
}
