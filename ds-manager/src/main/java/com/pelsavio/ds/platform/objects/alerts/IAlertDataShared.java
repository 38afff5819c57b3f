package com.pelsavio.ds.platform.objects.alerts;

import com.pelsavio.ds.platform.objects.hosts.IHost;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The data that the alert run loads once for all alert types of all modules.
 */
public interface IAlertDataShared {

    /**
     * @return the hosts of the tenant
     */
    List<? extends IHost> getHosts();

    /**
     * @return the IDs of the hosts that use each policy (by policy ID), subpolicies included
     */
    Map<Integer, Set<Integer>> getMapSecurityProfileIDToHostID();

    List<? extends IManagerNode> getManagerNodes();
}
