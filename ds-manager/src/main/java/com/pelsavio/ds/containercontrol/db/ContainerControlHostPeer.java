/*
 * Database access for container control host records, delegating to the generic PersistentPeer
 * with either the ContainerControlHost class or the containercontrolhosts table. Besides thin
 * select, count and update wrappers, it finds the hosts that have container control on. It then
 * flags those hosts for a host update and pokes the host job scheduler and alerts.
 */
package com.pelsavio.ds.containercontrol.db;

import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.SecurityProfileChainData;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.ITNTransaction;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContainerControlHostPeer extends PersistentPeer {

    public static ContainerControlHost retrieveByHostID(Integer hostID, TNSession session) throws SQLException {
        List<ContainerControlHost> l = doSelect(new Criteria().where("HostID", hostID), session);
        // Returns the record only when exactly one row matches; zero rows and several rows both
        // yield null.
        if (l.size() == 1) {
            return l.get(0);
        }
        return null;
    }

    public static List<ContainerControlHost> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doSelect(ContainerControlHost.class, criteria, session);
    }

    public static List<ContainerControlHost> doSelect(Criteria criteria, ITNSession session) throws SQLException {
        return PersistentPeer.doSelect(ContainerControlHost.class, criteria, session);
    }

    public static List<ContainerControlHost> doSelectForUpdate(Criteria criteria, ITNTransaction transaction) throws SQLException {
        return PersistentPeer.doSelectForUpdate(ContainerControlHost.class, criteria, false, transaction);
    }

    public static int doCount(Where where, ITNSession session) throws SQLException {
        // Converts the Where into a Criteria and reuses the Criteria overload.
        return doCount(where.criteria(), session);
    }

    public static int doCount(Criteria criteria, ITNSession session) throws SQLException {
        return PersistentPeer.doCount(ContainerControlHost.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, ITNSession session) throws SQLException {
        PersistentPeer.doUpdate("containercontrolhosts", values, where, session);
    }

    public static void doBatchUpdate(List<? extends ContainerControlHost> list, ITNTransaction transaction) throws SQLException {
        PersistentPeer.doBatchUpdate(list, transaction);
    }

    public static Set<Integer> getHostIDsWithContainerControlOn(TNSession session) throws SQLException {
        List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelect(new Criteria(), session);
        // Security profile chain data is built once from every profile, and each host's check
        // below reuses it.
        SecurityProfileChainData securityProfileChainData = SecurityProfileChainData.getSecurityProfileChainData(session, securityProfiles);

        Set<Integer> hostIDs = new HashSet<>();

        List<Host> hosts = HostPeer.doSelectNoHidden(new Criteria(), session);
        for (Host host : hosts) {
            // Every listed host is cast to a ContainerControlHost extension under the plugin
            // namespace, and the cast throws ClassCastException if the extension has another type.
            ContainerControlHost ccHost = (ContainerControlHost) host.getExtension(ContainerControlPluginConstants.NAMESPACE);
            if (ccHost.isContainerControlEnabled(securityProfileChainData, session)) {
                hostIDs.add(ccHost.getHostID());
            }
        }
        return hostIDs;
    }

    public static void updateHostWithContainerControlEnabled(ILimitedContext context, TNSession session) throws SQLException {
        Set<Integer> hostIDs = getHostIDsWithContainerControlOn(session);

        // An integer IN clause over the collected IDs lets all matching hosts be flagged in a
        // single call.
        Where where = new Where("HostID", Where.IN, Types.INTEGER, hostIDs.toArray());
        HostPeer.requireUpdateWhere(where, session);

        // The HOST scheduler poke is scoped to the session's tenant and runs only after the hosts
        // are flagged, followed by an alert poke for the given context.
        Scheduler.poke(JobScheduler.Type.HOST, null, session.getTenantInfo());
        Alerts.poke(context);
    }
}
