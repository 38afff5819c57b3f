/*
 * Holds the product version numbers and joins major, minor and build number into a dotted string,
 * leaving out the service pack.
 */
package com.pelsavio.ds.loginspection;

public class Version {
	public static final int ProductMajor = 20;
	public static final int ProductMinor = 0;
	public static final int ProductServicePack = 0;
	public static final int ProductBuildNumber = 8;

	public static final String VersionString = ProductMajor + "." +  
												ProductMinor + "." + 
												ProductBuildNumber;
}
