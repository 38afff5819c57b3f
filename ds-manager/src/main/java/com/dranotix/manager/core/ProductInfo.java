package com.dranotix.manager.core;

/**
 * What identifies this product to agents, installers and connected management servers: its name,
 * product ID and version numbers, the product codes it reports to a central management server,
 * and how its agent packages are named and installed.
 */
public class ProductInfo
{
    /** The ID of this product; other editions have their own (for example "VP"). */
    public static final String PRODUCT_ID = "DSM";

    private static final ProductInfo instance = new ProductInfo();

    public static ProductInfo getInstance()
    {
        return instance;
    }

    /** True when this product is the edition with the ID given. */
    public static boolean isProductID(String productID)
    {
        return PRODUCT_ID.equals(productID);
    }

    public String getProductName()
    {
        return "Manager";
    }

    public int getProductMajor()
    {
        return Version.ProductMajor;
    }

    public int getProductMinor()
    {
        return Version.ProductMinor;
    }

    public int getProductServicePack()
    {
        return Version.ProductServicePack;
    }

    public String productVersionString()
    {
        return Version.productVersionString();
    }

    /** The product ID this manager reports to a central management server. */
    public long getSLFProductID()
    {
        return 1000L;
    }

    public String getSLFProductName()
    {
        return "Security Manager";
    }

    /** The version of the menu this manager offers a central management server. */
    public String getTMCMMenuVersion()
    {
        return Version.ProductMajor + "." + Version.ProductMinor;
    }

    /** The policy type under which a central management server keeps this manager's policies. */
    public String getTMCMPolicyType()
    {
        return "1000";
    }

    /** How agent package names start ("Agent-RedHat_EL7-20.0.0-1234.x86_64.zip"). */
    public String getAgentInstallerPrefix()
    {
        return "Agent";
    }

    /** Extra msiexec arguments of a silent Windows agent install. */
    public String getAgentSlientInstallOption()
    {
        return "ADDLOCAL=ALL\r\n";
    }

    /**
     * The start of the Windows agent's install folder in a PowerShell deployment script, in
     * escaped form (the script builder unescapes it); the agent's folder name follows.
     */
    public String getAgentSlientInstallPath()
    {
        return "& \\\"$Env:ProgramFiles\\\\Security\\\\";
    }

    /**
     * A manager node's version as the console shows it: major.minor.build, with the service pack
     * before the build when there is one.
     */
    public String getManagerNodeDisplayVersion(String version)
    {
        if (version == null || version.trim().isEmpty())
        {
            return version;
        }
        Version v = new Version(version);
        if (v.getServicePack() != 0)
        {
            return v.getMajorVersion() + "." + v.getMinorVersion() + "." + v.getServicePack() + "." + v.getBuildNumber();
        }
        return v.getMajorVersion() + "." + v.getMinorVersion() + "." + v.getBuildNumber();
    }
}
