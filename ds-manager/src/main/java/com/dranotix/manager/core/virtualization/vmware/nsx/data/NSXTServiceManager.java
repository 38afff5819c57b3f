/*
 * Holds one NSX-T service manager as a plain serializable bean, filled either field by field
 * through the no-argument constructor and setters or all at once through the five-argument
 * constructor.
 */
package com.dranotix.manager.core.virtualization.vmware.nsx.data;

import java.io.Serializable;

/**
 * An NSX-T service manager (serviceinsertion/service-managers): the manager that NSX-T calls
 * back, at getServer().
 */
public class NSXTServiceManager implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String id;
    private String displayName;
    /**
     * May be a URL or a bare host name; NSXUtilities.hostOf reduces either form to a host before
     * isCurrentManagerClusterForNSXValid compares it with the cluster's nodes.
     */
    private String server;
    private int port;
    private String vendorId;

    /**
     * Leaves the strings null and the port 0 until the setters run.
     */
    public NSXTServiceManager()
    {
    }

    public NSXTServiceManager(String id, String displayName, String server, int port, String vendorId)
    {
        this.id = id;
        this.displayName = displayName;
        this.server = server;
        this.port = port;
        this.vendorId = vendorId;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    /** The address (URL or host name) of the manager node NSX-T calls back. */
    public String getServer()
    {
        return server;
    }

    public void setServer(String server)
    {
        this.server = server;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public String getVendorId()
    {
        return vendorId;
    }

    public void setVendorId(String vendorId)
    {
        this.vendorId = vendorId;
    }
}
