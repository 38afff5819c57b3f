/*
 * Data access for AppControl host extension rows, delegating to the generic PersistentPeer
 * operations, plus a lookup of host IDs eligible for the global ruleset. That lookup loads the
 * security profiles once and builds their chain data. It then asks each non-hidden host's
 * AppControl extension whether it can be sent the global ruleset.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.util.SecurityProfileChainData;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.ITNTransaction;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.util.AppControlRulesetUtilities;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppControlHostPeer extends PersistentPeer {

    public static AppControlHost retrieveByHostID(Integer hostId, ITNSession session) throws SQLException {
        List<AppControlHost> l = doSelect(AppControlHost.HOSTID.eq(hostId), session);
        // Only an exact single match is returned; zero or several rows give null, so callers must
        // check for null.
        if (l.size() == 1) return l.get(0);

        // Missing or duplicate entries yield no result
        return null;
    }

    public static List<AppControlHost> doSelect(Where where, ITNSession session) throws SQLException {
        return doSelect(where.criteria(), session);
    }

    public static List<AppControlHost> doSelect(Criteria criteria, ITNSession session) throws SQLException {
        return doSelect(AppControlHost.class, criteria, session);
    }

    public static List<AppControlHost> doSelectForUpdate(Criteria criteria, ITNTransaction transaction) throws SQLException {
        return doSelectForUpdate(AppControlHost.class, criteria, false, transaction);
    }

    public static int doCount(Where where, ITNSession session) throws SQLException {
        return doCount(where.criteria(), session);
    }

    public static int doCount(Criteria criteria, ITNSession session) throws SQLException {
        return doCount(AppControlHost.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, ITNSession session) throws SQLException {
        doUpdate("appcontrolhosts", values, where, session);
    }

    public static void doBatchUpdate(List<? extends AppControlHost> hosts, ITNTransaction transaction) throws SQLException {
        // Qualified because an unqualified call with a list of AppControlHost would resolve to
        // this method again and recurse.
        PersistentPeer.doBatchUpdate(hosts, transaction);
    }

    /** Returns the IDs of non-hidden hosts that can be sent the global ruleset, limited to hosts supporting it when requested */
    public static Set<Integer> getHostIDsWithAppControlOn(boolean shouldSupportGlobalRuleset, TNSession session) throws SQLException {
        List<SecurityProfile> profiles = SecurityProfilePeer.doSelect(new Criteria(), session);
        // Chain data is computed once for all loaded profiles and reused for every host check
        // below.
        SecurityProfileChainData securityProfileChainData = SecurityProfileChainData.getSecurityProfileChainData(session, profiles);

        Set<Integer> hostIDs = new HashSet<>();

        for (Host host : HostPeer.doSelectNoHidden(new Criteria(), session)) {
            // The condition reduces to skipping a host only when support is required and the host
            // lacks it. With the flag false no host is skipped; with it true, a host without
            // global ruleset support is skipped.
            if (shouldSupportGlobalRuleset && (!shouldSupportGlobalRuleset || !AppControlRulesetUtilities.doesHostSupportGlobalRuleset(host)))
                continue;
            // The cast assumes the extension under the AppControl namespace is an AppControlHost.
            AppControlHost acHost = (AppControlHost)host.getExtension(AppControlPluginConstants.NAMESPACE);
            if (acHost.canSendGlobalRuleset(securityProfileChainData, session)) {
                hostIDs.add(acHost.getHostID());
            }
        }
        return hostIDs;
    }
}
