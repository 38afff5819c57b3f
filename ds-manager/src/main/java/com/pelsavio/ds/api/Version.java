/*
 * Holds the product version as separate numeric parts and as one dotted string.
 */
package com.pelsavio.ds.api;

public class Version
{
    public static final int ProductMajor = 20;
    public static final int ProductMinor = 0;
    public static final int ProductServicePack = 0;
    public static final int ProductBuildNumber = 12;
    public static final String VersionString = "20.0.12";
}
