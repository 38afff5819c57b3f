package com.dranotix.manager.core;

/**
 * The version of the manager, and any other manager version ("major.minor.build" as the product
 * writes it, or "major.minor.servicePack.build"). Versions order by major, minor, service pack
 * and build. The no-argument constructor gives the running manager's version.
 */
public class Version implements Comparable<Version>
{
    public static final int ProductMajor = 20;
    public static final int ProductMinor = 0;
    public static final int ProductServicePack = 0;
    public static final int ProductBuildNumber = 198;

    private final int majorVersion;
    private final int minorVersion;
    private final int servicePack;
    private final int buildNumber;

    /** The running manager's version. */
    public Version()
    {
        this(ProductMajor, ProductMinor, ProductServicePack, ProductBuildNumber);
    }

    public Version(int majorVersion, int minorVersion, int servicePack, int buildNumber)
    {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.servicePack = servicePack;
        this.buildNumber = buildNumber;
    }

    /**
     * Parses "major.minor.servicePack.build" (the build may also follow a '-'). With three parts
     * the third is the build, as the product version strings leave out the service pack; with
     * fewer, the missing parts are 0. A part that does not start with digits counts as 0.
     */
    public Version(String version)
    {
        int[] parts = new int[4];
        int count = 0;
        if (version != null && version.trim().length() > 0)
        {
            String[] tokens = version.trim().split("[.\\-]");
            count = Math.min(tokens.length, 4);
            for (int i = 0; i < count; i++)
            {
                parts[i] = leadingNumber(tokens[i]);
            }
        }
        this.majorVersion = parts[0];
        this.minorVersion = parts[1];
        if (count == 3)
        {
            this.servicePack = 0;
            this.buildNumber = parts[2];
        }
        else
        {
            this.servicePack = parts[2];
            this.buildNumber = parts[3];
        }
    }

    private static int leadingNumber(String token)
    {
        int end = 0;
        token = token.trim();
        while (end < token.length() && Character.isDigit(token.charAt(end)))
        {
            end++;
        }
        if (end == 0)
        {
            return 0;
        }
        try
        {
            return Integer.parseInt(token.substring(0, end));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /** The running manager's version as "major.minor.build". */
    public static String productVersionString()
    {
        return ProductMajor + "." + ProductMinor + "." + ProductBuildNumber;
    }

    /** The running manager's release as "major.minor". */
    public static String shortProductVersionString()
    {
        return ProductMajor + "." + ProductMinor;
    }

    public int getMajorVersion()
    {
        return majorVersion;
    }

    public int getMinorVersion()
    {
        return minorVersion;
    }

    public int getServicePack()
    {
        return servicePack;
    }

    public int getBuildNumber()
    {
        return buildNumber;
    }

    @Override
    public int compareTo(Version other)
    {
        int result = Integer.compare(majorVersion, other.majorVersion);
        if (result == 0)
        {
            result = Integer.compare(minorVersion, other.minorVersion);
        }
        if (result == 0)
        {
            result = Integer.compare(servicePack, other.servicePack);
        }
        if (result == 0)
        {
            result = Integer.compare(buildNumber, other.buildNumber);
        }
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode()
    {
        return ((majorVersion * 31 + minorVersion) * 31 + servicePack) * 31 + buildNumber;
    }

    @Override
    public String toString()
    {
        return majorVersion + "." + minorVersion + "." + servicePack + "." + buildNumber;
    }
}
