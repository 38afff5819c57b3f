package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.Date;

/**
 * A request to discover computers on the network: the addresses to try (IPRange, either a range
 * "10.0.0.1-10.0.0.254" or an address with a mask "10.0.0.0/24"), the group new computers go to, and
 * whether to resolve their names and to port-scan them. The discovery job runs the pending requests.
 */
public class DiscoveryJob extends TNPersistentObject
{
    public static final String TABLE_NAME = "discoveryjobs";
    public static final String DISCOVERYJOBID = "DiscoveryJobID";
    public static final String HOSTGROUPID = "HostGroupID";
    public static final String IPRANGE = "IPRange";
    public static final String SCANDISCOVEREDHOSTS = "ScanDiscoveredHosts";
    public static final String RESOLVEIPS = "ResolveIPs";
    public static final String CREATED = "Created";

    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic()
    {
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(DISCOVERYJOBID),
            new SchemaColumn(HOSTGROUPID, Types.INTEGER, null, true),
            new SchemaColumn(IPRANGE, Types.VARCHAR, "", false, 254),
            new SchemaColumn(SCANDISCOVEREDHOSTS, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(RESOLVEIPS, Types.BOOLEAN, Boolean.TRUE, false),
            new SchemaColumn(CREATED, Types.TIMESTAMP, new Date(), false) });
    }

    public DiscoveryJob()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.discoveryJob";
    }

    public Integer getDiscoveryJobID()
    {
        return getPropertyAsInteger(DISCOVERYJOBID);
    }

    public void setDiscoveryJobID(Integer discoveryJobID)
    {
        setProperty(DISCOVERYJOBID, discoveryJobID);
    }

    public Integer getHostGroupID()
    {
        return getPropertyAsInteger(HOSTGROUPID);
    }

    public void setHostGroupID(Integer hostGroupID)
    {
        setProperty(HOSTGROUPID, hostGroupID);
    }

    public String getIPRange()
    {
        return getPropertyAsString(IPRANGE);
    }

    public void setIPRange(String iPRange)
    {
        setProperty(IPRANGE, iPRange);
    }

    public boolean getScanDiscoveredHosts()
    {
        Boolean value = getPropertyAsBoolean(SCANDISCOVEREDHOSTS);
        return value != null && value.booleanValue();
    }

    public void setScanDiscoveredHosts(boolean scanDiscoveredHosts)
    {
        setProperty(SCANDISCOVEREDHOSTS, scanDiscoveredHosts);
    }

    public boolean getResolveIPs()
    {
        Boolean value = getPropertyAsBoolean(RESOLVEIPS);
        return value != null && value.booleanValue();
    }

    public void setResolveIPs(boolean resolveIPs)
    {
        setProperty(RESOLVEIPS, resolveIPs);
    }

    public Date getCreated()
    {
        return getPropertyAsDate(CREATED);
    }

    public void setCreated(Date created)
    {
        setProperty(CREATED, created);
    }


    /**
     * True for a range of addresses ("first-last"), false for an address with a mask
     * ("address/bits").
     */
    public static boolean isIPRange(String ipRange)
    {
        return ipRange != null && ipRange.indexOf('-') >= 0;
    }

    /**
     * The IPv4 address as a number, or -1 when the text is not one.
     */
    static long parseIPv4(String text)
    {
        String[] parts = text.trim().split("\\.", -1);
        if (parts.length != 4)
        {
            return -1;
        }
        long value = 0;
        for (String part : parts)
        {
            if (part.length() == 0 || part.length() > 3)
            {
                return -1;
            }
            int octet;
            try
            {
                octet = Integer.parseInt(part);
            }
            catch (NumberFormatException e)
            {
                return -1;
            }
            if (octet < 0 || octet > 255)
            {
                return -1;
            }
            value = (value << 8) | octet;
        }
        return value;
    }

    /**
     * The number of mask bits of a mask given as bits ("24") or dotted ("255.255.255.0"), or -1
     * when the text is neither.
     */
    static int parseMaskBits(String text)
    {
        String mask = text.trim();
        if (mask.indexOf('.') < 0)
        {
            try
            {
                int bits = Integer.parseInt(mask);
                return bits >= 0 && bits <= 32 ? bits : -1;
            }
            catch (NumberFormatException e)
            {
                return -1;
            }
        }
        long value = parseIPv4(mask);
        long inverted = ~value & 0xffffffffL;
        return value >= 0 && (inverted & (inverted + 1)) == 0 ? 32 - Long.bitCount(inverted) : -1;
    }

    /**
     * The first and the last address to try, as numbers: the ends of a range, an address alone,
     * or the host addresses of the network of an address with a mask (its network and broadcast
     * addresses left out, but for a /31 or /32).
     */
    public long[] getAddresses()
        throws ValidationException
    {
        String ipRange = getIPRange() == null ? "" : getIPRange().trim();
        long first = -1;
        long last = -1;
        if (isIPRange(ipRange))
        {
            String[] ends = ipRange.split("-", -1);
            if (ends.length == 2)
            {
                first = parseIPv4(ends[0]);
                last = parseIPv4(ends[1]);
            }
        }
        else
        {
            String[] parts = ipRange.split("/", -1);
            int bits = parts.length == 1 ? 32 : parts.length == 2 ? parseMaskBits(parts[1]) : -1;
            long address = parseIPv4(parts[0]);
            if (bits >= 0 && address >= 0)
            {
                long mask = bits == 0 ? 0 : (0xffffffffL << (32 - bits)) & 0xffffffffL;
                first = address & mask;
                last = first | (~mask & 0xffffffffL);
                if (bits <= 30)
                {
                    first++;
                    last--;
                }
            }
        }
        if (first < 0 || last < first)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidIPRange", getIPRange()));
        }
        return new long[] { first, last };
    }

    /**
     * The address of a number, dotted.
     */
    public static String toIPv4(long address)
    {
        return ((address >> 24) & 0xff) + "." + ((address >> 16) & 0xff) + "." + ((address >> 8) & 0xff) + "." + (address & 0xff);
    }

    public void validate()
        throws ValidationException
    {
        getAddresses();
    }
}
