package com.dranotix.manager.core.virtualization.vmware.nsx;

import com.dranotix.manager.core.GenericVersion;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.NSXManager;
import com.dranotix.manager.core.db.NSXManagerPeer;
import com.dranotix.manager.core.db.Virtual;
import com.dranotix.manager.core.db.VirtualPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.virtualization.vmware.INSXRequest;
import com.dranotix.manager.core.virtualization.vmware.NSXRequest;
import com.dranotix.manager.core.virtualization.vmware.NSXTRequest;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.net.InetAddress;
import java.net.URI;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * What the manager knows of NSX managers: the types and versions it supports, the stored NSX
 * managers, the manager node NSX calls back, and removing the manager's service from an NSX
 * manager.
 */
public class NSXUtilities
{
    private static final Log log = LogFactory.getLog(NSXUtilities.class);

    /** The oldest NSX-V the manager works with. */
    public static final GenericVersion MINIMUM_VERSION_FOR_NSX_V = new GenericVersion(6, 3, 0);
    /** The oldest NSX-T the manager works with. */
    public static final GenericVersion MINIMUM_VERSION_FOR_NSX_T = new GenericVersion(2, 3, 0);
    /** The first NSX-T whose service insertion offers network introspection to the manager. */
    public static final GenericVersion MINIMUM_VERSION_FOR_NSX_T_NETWORK = new GenericVersion(2, 4, 0);

    private NSXUtilities()
    {
    }

    /** Whether the type (1 NSX-V, 2 NSX-T) and version name an NSX manager. */
    public static boolean isNSX(int nsxType, String nsxVersion)
    {
        return (nsxType == INSXRequest.NSX_TYPE_V || nsxType == INSXRequest.NSX_TYPE_T) && nsxVersion != null && !nsxVersion.trim().isEmpty();
    }

    public static boolean isNSXV(int nsxType, String nsxVersion)
    {
        return nsxType == INSXRequest.NSX_TYPE_V && isNSX(nsxType, nsxVersion);
    }

    public static boolean isNSXT(int nsxType, String nsxVersion)
    {
        return nsxType == INSXRequest.NSX_TYPE_T && isNSX(nsxType, nsxVersion);
    }

    /** An NSX-V 6.1.x. */
    public static boolean isNSXV61(int nsxType, String nsxVersion)
    {
        if (!isNSXV(nsxType, nsxVersion))
        {
            return false;
        }
        GenericVersion v = new GenericVersion(nsxVersion);
        return v.getPart(0) == 6 && v.getPart(1) == 1;
    }

    /** Whether an NSX-T of this version offers network introspection (NSX-V asks vCenter instead). */
    public static boolean isNSXTNetworkFeatureAvailable(int nsxType, String nsxVersion)
    {
        return isNSXT(nsxType, nsxVersion) && new GenericVersion(nsxVersion).compareTo(MINIMUM_VERSION_FOR_NSX_T_NETWORK) >= 0;
    }

    /** The stored NSX manager at the address (case ignored), or null. */
    public static NSXManager getNSXManagerFromAddress(String nsxAddress, TNSession session) throws SQLException
    {
        if (nsxAddress == null || nsxAddress.trim().isEmpty())
        {
            return null;
        }
        for (NSXManager manager : NSXManagerPeer.doSelect(new Criteria(), session))
        {
            if (nsxAddress.trim().equalsIgnoreCase(manager.getNSXAddress()))
            {
                return manager;
            }
        }
        return null;
    }

    /** The NSX manager a vCenter connector is linked to, or null. */
    public static NSXManager getNSXManagerFromVirtual(Virtual virtual, TNSession session) throws SQLException
    {
        if (virtual == null || !virtual.isNSX())
        {
            return null;
        }
        return NSXManagerPeer.retrieveByPK(virtual.getNSXManagerID(), session);
    }

    /**
     * Whether the NSX manager may go with the vCenter connector being unlinked: no other vCenter
     * connector is linked to it (the one being unlinked still is).
     */
    public static boolean isNSXManagerRemovable(Object nsxManagerID, TNSession session) throws SQLException
    {
        if (nsxManagerID == null)
        {
            return true;
        }
        Criteria criteria = new Criteria(new Where("NSXManagerID", Where.EQUAL, Types.BIGINT, nsxManagerID));
        return VirtualPeer.doCount(criteria, session) <= 1;
    }

    /** The request object for a stored NSX manager (its address, port, account and type). */
    public static INSXRequest createRequest(NSXManager manager, ILimitedContext context) throws Exception
    {
        String password = Crypt.decrypt(manager.getNSXPassword(), ManagerGlobals.getPrivateKey(context));
        return createRequest(manager.getNSXAddress(), manager.getNSXPort(), manager.getNSXUserID(), password, manager.getNSXType());
    }

    /** NSXTRequest for type 2, else NSXRequest. */
    public static INSXRequest createRequest(String address, int port, String account, String password, int nsxType)
    {
        if (nsxType == INSXRequest.NSX_TYPE_T)
        {
            return new NSXTRequest(address, port, account, password);
        }
        return new NSXRequest(address, port, account, password);
    }

    /**
     * Removes the manager's service from the NSX manager: its policies (or endpoint rules,
     * service chains and profiles), its appliances and then the service and service manager.
     * The NSXException codes say which step failed (4 to 7, 9 to 16).
     *
     * @param removevCenter whether the vCenter connector goes too (only for the progress text)
     * @param progress where the steps are written for the screen, or null
     */
    public static void removeNSXService(NSXManager nsxManager, boolean removevCenter, StringBuilder progress, TNSession session,
                    ILimitedContext context) throws Exception
    {
        INSXRequest request = createRequest(nsxManager, context);
        log.info("Removing the manager's service from NSX manager " + nsxManager.getNSXAddress() + (removevCenter ? " (vCenter removed)" : ""));
        request.nsxRemovePolicies(progress, context);
        request.nsxRemoveServiceDeployments(null, progress, context);
        request.nsxDeconfigure(context);
    }

    /**
     * Removes only the appliances of one vCenter, for an NSX-T manager that other vCenter
     * connectors still use.
     */
    public static void removeNSXServiceDeploymentOnly(NSXManager nsxManager, boolean removevCenter, StringBuilder progress, TNSession session,
                    String vCenterInstanceUUID, ILimitedContext context) throws Exception
    {
        INSXRequest request = createRequest(nsxManager, context);
        request.nsxRemoveServiceDeployments(vCenterInstanceUUID, progress, context);
    }

    /** The request object for the NSX manager a computer's vCenter is linked to, or null. */
    public static INSXRequest getNSXRequestObjFromHost(Host host, ILimitedContext context)
    {
        try (TNConnection connection = context.beginConnection())
        {
            if (host.getVirtualID() == null)
            {
                return null;
            }
            Virtual virtual = VirtualPeer.retrieveByPK(host.getVirtualID(), connection);
            NSXManager manager = getNSXManagerFromVirtual(virtual, connection);
            return manager == null ? null : createRequest(manager, context);
        }
        catch (Exception ex)
        {
            log.warn("No NSX manager for computer " + host.getHostID() + ": " + ex.getMessage());
            return null;
        }
    }

    /** Puts the security tag on the machine. */
    public static void applyTagToVM(String tag, String vmName, String vCenterUuid, INSXRequest request, ILimitedContext context) throws Exception
    {
        request.nsxApplyTagToVM(tag, vmName, vCenterUuid, context);
    }

    /** The manager nodes NSX may call back: those with a host name. */
    public static List<ManagerNode> getValidManagerNodesForNSXCommunication(T0Connection connection) throws SQLException
    {
        List<ManagerNode> nodes = new ArrayList<>();
        for (ManagerNode node : ManagerNodePeer.doSelect(new Criteria(), connection))
        {
            if (node.getManagerHostname() != null && !node.getManagerHostname().trim().isEmpty())
            {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /** The host of a URL or the text itself. */
    static String hostOf(String server)
    {
        if (server == null)
        {
            return "";
        }
        String s = server.trim();
        if (s.contains("://"))
        {
            try
            {
                String host = URI.create(s).getHost();
                return host == null ? s : host;
            }
            catch (IllegalArgumentException ex)
            {
                return s;
            }
        }
        int colon = s.lastIndexOf(':');
        return colon > 0 && s.indexOf(':') == colon ? s.substring(0, colon) : s;
    }

    /** Whether the address NSX calls back (an NSX-T service manager's server) is one of this cluster's nodes. */
    public static boolean isCurrentManagerClusterForNSXValid(String server, T0Connection connection) throws SQLException
    {
        String host = hostOf(server);
        if (host.isEmpty())
        {
            return false;
        }
        for (ManagerNode node : getValidManagerNodesForNSXCommunication(connection))
        {
            String nodeHost = node.getManagerHostname().trim();
            if (nodeHost.equalsIgnoreCase(host))
            {
                return true;
            }
            try
            {
                if (InetAddress.getByName(nodeHost).equals(InetAddress.getByName(host)))
                {
                    return true;
                }
            }
            catch (Exception ex)
            {
                // unresolvable names are only compared as text
            }
        }
        return false;
    }

    /**
     * The URL NSX calls the manager back at: the manager node chosen in the settings
     * (managerNodeForNSX), else the first node with a host name, else this host; with the
     * manager's port. Ends with "/".
     */
    public static String getManagerUrlForNSX(ILimitedContext context) throws Exception
    {
        SystemContext t0 = Tenants.getT0SystemContext();
        String host = null;
        try (T0Connection connection = t0.beginT0Connection())
        {
            int nodeID = Settings.loadSystemSettingAsInt(SystemSettingEditable.managerNodeForNSX, t0);
            if (nodeID > 0)
            {
                try
                {
                    host = ManagerNodePeer.retrieveByPK(Integer.valueOf(nodeID), connection).getManagerHostname();
                }
                catch (SQLException ex)
                {
                    log.warn("The manager node chosen for NSX (" + nodeID + ") is gone: " + ex.getMessage());
                }
            }
            if (host == null || host.trim().isEmpty())
            {
                List<ManagerNode> nodes = getValidManagerNodesForNSXCommunication(connection);
                host = nodes.isEmpty() ? null : nodes.get(0).getManagerHostname();
            }
        }
        if (host == null || host.trim().isEmpty())
        {
            host = InetAddress.getLocalHost().getCanonicalHostName();
        }
        host = host.trim();
        if (host.contains(":") && !host.startsWith("["))
        {
            host = "[" + host + "]";
        }
        return "https://" + host + ":" + ManagerGlobals.getManagerPort() + "/";
    }

    /** The appliance OVF's name in the appliance package (ApplianceServlet serves "dsva" files). */
    public static final String APPLIANCE_OVF_NAME = "dsva.ovf";

    /**
     * Where NSX fetches the appliance to deploy: the web server the administrator named for it
     * (its URL and the OVF name), else the manager's ApplianceServlet (appliance/NSX/).
     */
    public static String getApplianceOvfUrl(String webServerUrlForAppliance, ILimitedContext context) throws Exception
    {
        if (webServerUrlForAppliance != null && !webServerUrlForAppliance.trim().isEmpty())
        {
            String base = webServerUrlForAppliance.trim();
            if (base.toLowerCase().endsWith(".ovf"))
            {
                return base;
            }
            return (base.endsWith("/") ? base : base + "/") + APPLIANCE_OVF_NAME;
        }
        return getManagerUrlForNSX(context) + "appliance/NSX/" + APPLIANCE_OVF_NAME;
    }

    /**
     * Tells every tenant's NSX managers of the manager node chosen for their callbacks (the
     * setting is saved already): each service manager gets the new URL with its stored token.
     *
     * @throws NSXUpdateException when an NSX manager could not be updated (the others still are)
     */
    public static void updateManagerNode(ManagerNode newManagerNode, T0Connection connection) throws NSXUpdateException
    {
        List<String> failures = new ArrayList<>();
        Exception first = null;
        try
        {
            Tenants.callbackForAllTenants(new Tenants.TenantCallback()
            {
                @Override
                public void go(SystemContext c) throws Exception
                {
                    try (TNConnection tn = c.beginConnection())
                    {
                        for (NSXManager manager : NSXManagerPeer.doSelect(new Criteria(), tn))
                        {
                            try
                            {
                                createRequest(manager, c).nsxUpdateServiceManager(manager.getCallbackToken(), c);
                            }
                            catch (Exception ex)
                            {
                                log.warn("Could not give NSX manager " + manager.getNSXAddress() + " the manager node "
                                                + newManagerNode.getManagerHostname(), ex);
                                failures.add(manager.getNSXAddress());
                            }
                        }
                    }
                }
            }, true, false);
        }
        catch (Exception ex)
        {
            first = ex;
        }
        if (first != null || !failures.isEmpty())
        {
            throw new NSXUpdateException("Could not update the NSX managers " + failures, first);
        }
    }
}
