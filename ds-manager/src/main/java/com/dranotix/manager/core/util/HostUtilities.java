package com.dranotix.manager.core.util;

import com.dranotix.manager.core.db.FeatureReportingObject;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.dranotix.manager.core.security.Security;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Counts and summaries over the computers of a host filter (as the context may see them), and the
 * check the computers page makes to know whether what it shows changed.
 */
public final class HostUtilities {

    private static final Log log = LogFactory.getLog(HostUtilities.class);

    private HostUtilities() {
    }

    /**
     * The computers of the filter that the context may see (hidden ones left out), with their
     * child computers, their summaries filled.
     */
    static List<Host> getHostsWithSummaries(HostFilter hostFilter, List<HostGroup> hostGroups, TNSession session) throws SQLException {
        Criteria criteria = new Criteria();
        if (hostGroups != null) {
            hostFilter.appendToCriteria(criteria, Host.TABLE_NAME, "HostID", hostGroups, null);
        } else {
            hostFilter.appendToCriteria(criteria, Host.TABLE_NAME, "HostID", session);
        }
        List<Host> hosts = HostPeer.doSelect(criteria, false, false, false, true, false, true, session);
        HostPeer.populateSummaryFields(hosts, null, hostGroups, null, null, null, null, null, null, session, 0);
        return hosts;
    }

    /**
     * How many computers of the filter show each status light.
     */
    public static HostSummary getHostSummary(HostFilter hostFilter, TNSession session) throws SQLException {
        HostSummary summary = new HostSummary();
        for (Host host : getHostsWithSummaries(hostFilter, null, session)) {
            switch (host.getSummaryMergedHostLight()) {
                case Host.HOST_LIGHT_RED:
                    summary.addCritical();
                    break;
                case Host.HOST_LIGHT_ORANGE:
                    summary.addWarning();
                    break;
                case Host.HOST_LIGHT_GREEN:
                    summary.addOnline();
                    break;
                default:
                    summary.addUnmanaged();
            }
        }
        return summary;
    }

    /**
     * How many computers of the filter the module protects: those where the module is on (its
     * merged light green, orange or red).
     */
    public static HostProtectionSummary getHostProtectionSummary(HostFilter hostFilter, List<HostGroup> hostGroups, TNSession session,
            ModuleCode moduleCode) throws SQLException {
        List<Host> hosts = getHostsWithSummaries(hostFilter, hostGroups, session);
        long protectedCount = 0;
        for (Host host : hosts) {
            FeatureReportingObject.Light light = host.getMergedModuleSummary(moduleCode).getLight();
            if (light == FeatureReportingObject.Light.GREEN || light == FeatureReportingObject.Light.ORANGE
                    || light == FeatureReportingObject.Light.RED) {
                protectedCount++;
            }
        }
        return new HostProtectionSummary(protectedCount, hosts.size());
    }

    /**
     * How many computers of the filter the context may see (hidden ones left out).
     */
    public static int getTotalHostNum(HostFilter hostFilter, TNSession session) throws SQLException {
        Criteria criteria = new Criteria();
        hostFilter.appendToCriteria(criteria, Host.TABLE_NAME, "HostID", session);
        return HostPeer.doCountNoHidden(criteria, session);
    }

    // ------------------------------------------------------------------ computers page refresh

    /**
     * What the computers page shows of the list, with the newest computer ID of the tenant.
     */
    public static HostsHash getHostHashFromList(List<Host> hosts, Integer latestHostID) {
        StringBuilder viewed = new StringBuilder();
        for (Host host : hosts) {
            if (host.getHostID() == null) {
                continue;
            }
            if (viewed.length() > 0) {
                viewed.append(',');
            }
            viewed.append(host.getHostID());
        }
        viewed.append(';').append(latestHostID == null ? "" : latestHostID.toString());
        return new HostsHash(viewed.toString(), hash(hosts));
    }

    /**
     * Whether what the computers page shows changed: a computer was added since, one listed is
     * gone, or the status of one listed changed.
     */
    public static boolean refreshHostList(ILimitedContext context, String hostsViewed, int hostsHash) {
        if (hostsViewed == null) {
            return true;
        }
        int semicolon = hostsViewed.lastIndexOf(';');
        String idPart = semicolon < 0 ? hostsViewed : hostsViewed.substring(0, semicolon);
        String latestPart = semicolon < 0 ? "" : hostsViewed.substring(semicolon + 1);
        List<Integer> ids = new ArrayList<>();
        try {
            for (String id : idPart.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(Integer.valueOf(id.trim()));
                }
            }
        } catch (NumberFormatException e) {
            return true;
        }
        try (TNConnection connection = context.beginConnection()) {
            String latestNow = String.valueOf(PersistentPeer.doMax(new Criteria(), "hosts", "HostID", connection));
            if (!latestNow.equals(latestPart)) {
                return true;
            }
            if (ids.isEmpty()) {
                return hostsHash != hash(new ArrayList<Host>());
            }
            Criteria criteria = new Criteria(new Where(Host.TABLE_NAME, "HostID", Where.IN, Types.INTEGER, ids.toArray()));
            criteria.and(Security.getWhereForMyHosts(Host.TABLE_NAME, "HostID", context));
            List<Host> hosts = HostPeer.doSelect(criteria, true, false, false, true, false, true, connection);
            if (hosts.size() != ids.size()) {
                return true;
            }
            HostPeer.populateSummaryFields(hosts, null, null, null, null, null, null, null, null, connection, 0);
            Map<Integer, Host> byID = new HashMap<>();
            for (Host host : hosts) {
                byID.put(host.getHostID(), host);
            }
            List<Host> ordered = new ArrayList<>();
            for (Integer id : ids) {
                ordered.add(byID.get(id));
            }
            return hash(ordered) != hostsHash;
        } catch (SQLException e) {
            log.warn("Unable to check the computers page for changes", e);
            return false;
        }
    }

    /**
     * A hash of what the computers page shows of each computer: ID, name, display name, light,
     * status and tasks.
     */
    static int hash(List<Host> hosts) {
        int hash = 17;
        for (Host host : hosts) {
            if (host == null) {
                continue;
            }
            hash = 31 * hash + String.valueOf(host.getHostID()).hashCode();
            hash = 31 * hash + String.valueOf(host.getName()).hashCode();
            hash = 31 * hash + String.valueOf(host.getDisplayname()).hashCode();
            hash = 31 * hash + host.getSummaryMergedHostLight();
            hash = 31 * hash + String.valueOf(host.getSummaryMergedHostStatus()).hashCode();
            hash = 31 * hash + String.valueOf(host.getSummaryMergedTasks()).hashCode();
        }
        return hash;
    }
}
