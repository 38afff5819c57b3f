package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.Version;

/**
 * Defines the version of the Platform and allows the comparison of two versions of PlatformVersion
 * objects.
 */
public class PlatformVersion {
    private Version managerVersion;

    /**
     * Holds a default Version; Platform shares one such instance across all platforms.
     */
    public PlatformVersion() {
        managerVersion = new Version();
    }
    
    public PlatformVersion(int major, int minor, int service, int build) {
        managerVersion = new Version(major, minor, service, build);
    }

    /**
     * Compares this version with another version.
     * 
     * @param anotherVersion
     * @return the result of comparing the two manager versions
     */
    public int compareTo(PlatformVersion anotherVersion) {
        // The other version is rebuilt as a Version from its four parts, so the ordering is
        // whatever Version.compareTo gives for major, minor, service pack and build.
        return managerVersion.compareTo(new Version(anotherVersion.getMajorVersion(), anotherVersion.getMinorVersion(),
                anotherVersion.getServicePack(), anotherVersion.getBuildNumber()));
    }

    public int getMajorVersion() {
        return managerVersion.getMajorVersion();
    }

    public int getMinorVersion() {
        return managerVersion.getMinorVersion();
    }

    public int getServicePack() {
        return managerVersion.getServicePack();
    }

    public int getBuildNumber() {
        return managerVersion.getBuildNumber();
    }
}
