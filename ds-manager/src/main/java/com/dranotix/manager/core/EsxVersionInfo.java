package com.dranotix.manager.core;

import java.util.ArrayList;
import java.util.List;

/**
 * What the manager can deploy to an ESX host of a given version: the appliance platforms that
 * run on it, and whether its filter driver package is installed from the bare VIB.
 */
public class EsxVersionInfo
{
    /** The appliance platforms, with the first ESX version each one deploys on. */
    private static final String[][] APPLIANCE_PLATFORMS = {
        { "RedHat_EL6", "5.0" },
        { "RedHat_EL7", "6.0" },
    };

    /** ESX from this version installs the filter driver from its VIB file. */
    private static final GenericVersion FIRST_VIB_INSTALL_VERSION = new GenericVersion(5, 0);

    /** The appliance platforms that can be deployed on ESX of this version ("5.5", "6.0"). */
    public static List<String> getSupportedAppliancePackagePlatforms(String esxVersion)
    {
        GenericVersion version = new GenericVersion(esxVersion);
        List<String> platforms = new ArrayList<String>();
        for (String[] platform : APPLIANCE_PLATFORMS)
        {
            if (version.compareTo(new GenericVersion(platform[1])) >= 0)
            {
                platforms.add(platform[0]);
            }
        }
        return platforms;
    }

    /**
     * True when the filter driver platform (as read from the package name, e.g. "ESX_5.5" or
     * "ESXi-6.0") is an ESX version that installs the VIB itself.
     */
    public static boolean canEsxPlatformVibInstall(String platform)
    {
        if (platform == null || !platform.startsWith("ESX"))
        {
            return false;
        }
        String rest = platform.replaceFirst("^ESXi?[-_ ]?", "");
        if (rest.isEmpty() || !Character.isDigit(rest.charAt(0)))
        {
            return false;
        }
        return new GenericVersion(rest).compareTo(FIRST_VIB_INSTALL_VERSION) >= 0;
    }
}
