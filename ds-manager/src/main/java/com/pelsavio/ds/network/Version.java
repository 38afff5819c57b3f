package com.pelsavio.ds.network;

/**
 * VersionString leaves out the service pack. With the values below it reads "20.0.12".
 */
public class Version {

    /**
     * ProductMajor version number
     */
    public final static int ProductMajor = 20;

    /**
     * Product Minor version number
     */
    public final static int ProductMinor = 0;

    /**
     * Service Pack number
     */
    public final static int ProductServicePack = 0;

    /**
     * Product Build number
     */
    public final static int ProductBuildNumber = 12;
    /**
     * MAJOR.MINOR.BUILD
     */
    public final static String VersionString = ProductMajor + "." + ProductMinor + "." + ProductBuildNumber;

}
