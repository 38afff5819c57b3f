/*
 * Constant version numbers for the app-control module, with the same version also written out as
 * one string.
 */
package com.pelsavio.ds.appcontrol;

public class Version {
	static final public int ProductMajor = 20;
	static final public int ProductMinor = 0;
	static final public int ProductServicePack = 0;
	static final public int ProductBuildNumber = 6;
	static final public String VersionString = "20.0.6";
}
