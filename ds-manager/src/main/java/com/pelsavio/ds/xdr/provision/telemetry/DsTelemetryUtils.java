/*
 * Holds the shared telemetry category constant; the private constructor blocks instantiation.
 */
package com.pelsavio.ds.xdr.provision.telemetry;

public class DsTelemetryUtils {
    public static final String DS_XDR_PROVISION_CATEGORY = "DSXDRPROVISION";

    private DsTelemetryUtils() {}

}
