package com.dranotix.manager.core.util;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostAssetImportance;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.VirtualESX;
import com.dranotix.manager.core.db.VirtualESXPeer;
import com.dranotix.manager.core.db.VirtualVM;
import com.dranotix.manager.core.db.VirtualVMPeer;
import com.dranotix.manager.core.db.cloud.CloudInstance;
import com.dranotix.manager.core.db.cloud.CloudInstancePeer;
import com.dranotix.manager.core.db.cloud.ConnectorHost;
import com.dranotix.manager.core.db.cloud.ConnectorHostPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One computer with what its status pages show, read at once: its summaries (and those of the
 * in-guest agent record of a machine an appliance protects), its vCenter records (machine or
 * ESXi server), its cloud and connector records, and the appliances around it: the one protecting
 * it, or the one deployed (activated or not) on its ESXi server; for an appliance, the machines it
 * protects.
 */
public class PopulatedSingleHost {

    private final Host host;
    private Host childHost;
    private VirtualVM virtualVM;
    private VirtualESX virtualESX;
    private CloudInstance cloudInstance;
    private ConnectorHost connectorHost;
    private Host protectingAppliance;
    private Host deployedActivatedAppliance;
    private Host deployedNonActivatedAppliance;
    private Host managedByHost;
    private List<Host> protectedGuests = Collections.emptyList();

    public PopulatedSingleHost(Host host, TNSession session) throws SQLException {
        this(host, null, null, null, session);
    }

    /**
     * @param securityProfiles all the policies, or null to read them
     * @param hostGroups all the groups, or null to read them
     * @param hostAssetImportances the asset importances, or null
     */
    public PopulatedSingleHost(Host host, List<SecurityProfile> securityProfiles, List<HostGroup> hostGroups,
            List<HostAssetImportance> hostAssetImportances, TNSession session) throws SQLException {
        this.host = host;
        if (host == null) {
            return;
        }
        childHost = host.getCachedChildHost(session);
        List<Host> hosts = new ArrayList<>();
        hosts.add(host);
        if (childHost != null) {
            hosts.add(childHost);
        }
        HostPeer.populateSummaryFields(hosts, securityProfiles, hostGroups, null, null, null, null, null, null, session,
                ConfigurationInformationProvider.RUN_LEVEL_COUNTS);

        if (host.getHostID() == null) {
            return;
        }
        int virtualType = host.getVirtualType() == null ? Host.VIRTUAL_TYPE_NONE : host.getVirtualType().intValue();
        if (virtualType == Host.VIRTUAL_TYPE_ESX) {
            virtualESX = VirtualESXPeer.retrieveByHostID(host.getHostID(), session);
            if (virtualESX != null) {
                virtualESX.populateSummaryFields(session);
            }
        } else if (virtualType != Host.VIRTUAL_TYPE_NONE) {
            virtualVM = VirtualVMPeer.retrieveByHostID(host.getHostID(), session);
            if (virtualVM != null) {
                virtualVM.populateSummaryFields(session);
            }
        }
        if (host.isCloudObject()) {
            cloudInstance = CloudInstancePeer.retrieveByHostID(host.getHostID(), session);
        }
        connectorHost = ConnectorHostPeer.retrieveByHostID(host.getHostID(), session);

        if (host.isDSVA()) {
            protectedGuests = HostPeer.doSelectNoHiddenNoExtensions(
                    new Criteria(new Where(Host.TABLE_NAME, Host.VIRTUALAPPLIANCEID, Where.EQUAL, Types.INTEGER, host.getHostID())), session);
        } else {
            findAppliances(session);
        }
        if (host.isVirtualAgent() && host.getParentHostID() != null) {
            managedByHost = HostPeer.retrieveByPKNoExtensions(host.getParentHostID(), session);
        }
    }

    private void findAppliances(TNSession session) throws SQLException {
        Integer applianceID = host.getVirtualApplianceID();
        if (applianceID != null) {
            List<Host> found = HostPeer.doSelectWithHiddenNoExtensions(new Criteria(new Where(Host.HOSTID, applianceID)), session);
            if (!found.isEmpty() && found.get(0).isAgentActivated()) {
                protectingAppliance = found.get(0);
                return;
            }
        }
        if (virtualVM == null || virtualVM.getESXHostID() == null) {
            return;
        }
        // the appliances deployed on the same ESXi server
        List<VirtualVM> onServer = VirtualVMPeer.doSelect(new Criteria(new Where(VirtualVM.ESXHOSTID, virtualVM.getESXHostID())), session);
        List<Integer> hostIDs = new ArrayList<>();
        for (VirtualVM vm : onServer) {
            if (vm.getHostID() != null && !vm.getHostID().equals(host.getHostID())) {
                hostIDs.add(vm.getHostID());
            }
        }
        if (hostIDs.isEmpty()) {
            return;
        }
        Criteria criteria = new Criteria(new Where(Host.TABLE_NAME, Host.HOSTID, Where.IN, Types.INTEGER, hostIDs.toArray()));
        for (Host candidate : HostPeer.doSelectWithHiddenNoExtensions(criteria, session)) {
            if (!candidate.isDSVA()) {
                continue;
            }
            if (candidate.isAgentActivated()) {
                deployedActivatedAppliance = candidate;
                return;
            }
            if (deployedNonActivatedAppliance == null) {
                deployedNonActivatedAppliance = candidate;
            }
        }
    }

    public Host getHost() {
        return host;
    }

    /**
     * The records whose protection the status pages show: the computer, and with it the in-guest
     * agent record of a machine an appliance protects when that agent is activated (combined
     * mode: two records).
     */
    public List<Host> getProtectionStatus() {
        List<Host> result = new ArrayList<>();
        if (host == null) {
            return result;
        }
        result.add(host);
        if (childHost != null && childHost.isAgentActivated()) {
            result.add(childHost);
        }
        return result;
    }

    /**
     * The record whose module statuses the pages show: the computer when its agent is activated,
     * else its in-guest agent record when that is.
     */
    public Host getProtectionStatusHost() {
        if (host != null && !host.isAgentActivated() && childHost != null && childHost.isAgentActivated()) {
            return childHost;
        }
        return host;
    }

    public VirtualVM getVirtualVM() {
        return virtualVM;
    }

    public VirtualESX getVirtualESX() {
        return virtualESX;
    }

    public CloudInstance getCloudInstance() {
        return cloudInstance;
    }

    public ConnectorHost getConnectorHost() {
        return connectorHost;
    }

    public Host getProtectingAppliance() {
        return protectingAppliance;
    }

    public Host getDeployedActivatedAppliance() {
        return deployedActivatedAppliance;
    }

    public Host getDeployedNonActivatedAppliance() {
        return deployedNonActivatedAppliance;
    }

    public Host getManagedByHost() {
        return managedByHost;
    }

    /** The tenant that manages the computer for this one; none in this manager. */
    public TenantInfo getManagedByTenant() {
        return null;
    }

    /** For an appliance, the machines it protects. */
    public List<Host> getProtectedGuests() {
        return protectedGuests;
    }
}
