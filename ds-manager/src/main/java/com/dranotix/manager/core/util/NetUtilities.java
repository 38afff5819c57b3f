package com.dranotix.manager.core.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The manager computer's own network: the range of its IPv4 subnet and its MAC addresses.
 */
public class NetUtilities
{
    private static final Log log = LogFactory.getLog(NetUtilities.class);

    /**
     * The first and last host address of the subnet of this computer's first IPv4 address that
     * is not a loopback or link-local address, or null when there is none.
     */
    public static String[] getLocalIPv4Range()
    {
        try
        {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (!networkInterface.isUp() || networkInterface.isLoopback())
                {
                    continue;
                }
                for (InterfaceAddress address : networkInterface.getInterfaceAddresses())
                {
                    InetAddress inet = address.getAddress();
                    if (inet instanceof Inet4Address && !inet.isLoopbackAddress() && !inet.isLinkLocalAddress())
                    {
                        return getRange((Inet4Address) inet, address.getNetworkPrefixLength());
                    }
                }
            }
        }
        catch (SocketException e)
        {
            log.warn("Unable to read the network interfaces", e);
        }
        return null;
    }

    /** The first and last host address of the subnet of the address with this prefix length. */
    static String[] getRange(Inet4Address address, int prefixLength)
    {
        byte[] b = address.getAddress();
        long ip = ((b[0] & 0xffL) << 24) | ((b[1] & 0xffL) << 16) | ((b[2] & 0xffL) << 8) | (b[3] & 0xffL);
        int prefix = Math.max(0, Math.min(32, prefixLength));
        long mask = prefix == 0 ? 0 : (0xffffffffL << (32 - prefix)) & 0xffffffffL;
        long network = ip & mask;
        long broadcast = network | (~mask & 0xffffffffL);
        long first = network;
        long last = broadcast;
        if (prefix <= 30)
        {
            // The network and broadcast addresses are no hosts.
            first = network + 1;
            last = broadcast - 1;
        }
        return new String[] { toDotted(first), toDotted(last) };
    }

    private static String toDotted(long ip)
    {
        return ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
    }

    /** This computer's MAC addresses ("00-1A-2B-3C-4D-5E"), comma separated. */
    public static String getMACAddressList()
    {
        List<String> macs = new ArrayList<String>();
        try
        {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac == null || mac.length == 0 || networkInterface.isLoopback())
                {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < mac.length; i++)
                {
                    if (i > 0)
                    {
                        sb.append('-');
                    }
                    sb.append(String.format("%02X", mac[i]));
                }
                if (!macs.contains(sb.toString()))
                {
                    macs.add(sb.toString());
                }
            }
        }
        catch (SocketException e)
        {
            log.warn("Unable to read the network interfaces", e);
        }
        return String.join(",", macs);
    }
}
