/*
 * Holds the product version as numeric fields and as the string major.minor.build.
 */
package com.pelsavio.ds.integrity;

public class Version {
	public static final int ProductMajor = 20;
	public static final int ProductMinor = 0;
	public static final int ProductServicePack = 0;
	public static final int ProductBuildNumber = 10;
        public static final String VersionString = "20.0.10";
}
