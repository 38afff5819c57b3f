package com.dranotix.manager.core.virtual;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostInterfacePeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A vCloud machine (a tenant's computer) is also a machine of the provider's vCenter connector
 * (T0's computer): the agentless protection works on the vCenter one. This finds it by the
 * machine's UUIDs.
 */
public class AgentlessVcloudShim
{
    private AgentlessVcloudShim()
    {
    }

    /** The vCenter machine (of the session's tenant) with the vCloud machine's UUID, or null. */
    static Host findVCenterMachine(Host vcloudHost, TNSession session) throws SQLException
    {
        String instanceUuid = vcloudHost.getVCenterUuid();
        String biosUuid = vcloudHost.getVirtualUuid();
        List<Host> candidates = HostPeer.doSelectNoHidden(new Criteria(new Where("VirtualType", Integer.valueOf(VirtualSync.VIRTUAL_TYPE_VM))),
                        session);
        for (Host candidate : candidates)
        {
            if (candidate.getHostID().equals(vcloudHost.getHostID()))
            {
                continue;
            }
            if (same(instanceUuid, candidate.getVCenterUuid()) || same(biosUuid, candidate.getVirtualUuid()))
            {
                return candidate;
            }
        }
        return null;
    }

    private static boolean same(String a, String b)
    {
        return a != null && !a.isEmpty() && a.equalsIgnoreCase(b);
    }

    /**
     * The network interfaces of the vCloud machine's vCenter machine (in T0), or those of the
     * machine itself when T0 has no such machine.
     */
    public static List<HostInterface> loadParentVCentorHostInterFaceFromParentVCloudHost(Host host, TNSession session) throws SQLException
    {
        try (TNConnection t0 = Tenants.getT0SystemContext().beginConnection())
        {
            Host vcenterHost = findVCenterMachine(host, t0);
            if (vcenterHost != null)
            {
                return new ArrayList<>(HostInterfacePeer.retrieveByHostID(vcenterHost.getHostID(), t0));
            }
        }
        return HostInterfacePeer.retrieveByHostID(host.getHostID(), session);
    }

    /** The vCenter machine (in the session, T0's) of the vCloud machine, or the machine itself. */
    public static Host loadChildVCenterHostFromChildVCloudHost(Host host, TNSession session) throws SQLException
    {
        Host vcenterHost = findVCenterMachine(host, session);
        return vcenterHost == null ? host : vcenterHost;
    }
}
