/*
 * Holds fixed version numbers for this module; the version string joins major, minor and build
 * number, leaving out the service pack.
 */
package com.pelsavio.ds.containercontrol;

public class Version {

    public static final int ProductMajor = 20;
    public static final int ProductMinor = 0;
    public static final int ProductServicePack = 0;
    public static final int ProductBuildNumber = 4;
    public static final String VersionString = ProductMajor+"."+ProductMinor+"."+ProductBuildNumber;

    private Version() {
    }
}
