package com.pelsavio.ds.sap;

import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.LicenseCode;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;

/**
 * Constants of the SAP scanner module: its namespace, license (number 4) and module code.
 */
public class SAPPluginConstants {

    public static final Namespace NAMESPACE = Namespace.getNamespace("com.pelsavio.ds.sap");

    /**
     * Must stay declared above SAP, which reads it during class initialization.
     */
    public static final LicenseCode LICENSE_SAP = new LicenseCode(4, new Resource(NAMESPACE, "license.friendlyName"), "3F", 16, true);

    public static final ModuleCode SAP = new ModuleCode("SAP", "sap", new Resource(NAMESPACE, "friendlyName"), true, LICENSE_SAP);

    public static final AssetPath FEATURE_ICON_SAP = new AssetPath(NAMESPACE, "images/icons/sap.svg");

    /**
     * The SAP state of a computer or policy: on, off, or (stored as -1) inherited.
     */
    public static final int SAP_STATE_INHERITED = -1;
    public static final int SAP_STATE_ON = 0;
    public static final int SAP_STATE_OFF = 2;
}
