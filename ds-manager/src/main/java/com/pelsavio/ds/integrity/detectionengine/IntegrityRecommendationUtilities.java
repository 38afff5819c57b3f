/*
 * Recomputes the resolved status of a host's integrity-rule recommendations from the rules
 * assigned to the host directly or through any profile in its security profile chain.
 */
package com.pelsavio.ds.integrity.detectionengine;

import com.dranotix.manager.core.db.DetectionRuleToIndexPeer;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.HostIntegrityRulePeer;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRulePeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class IntegrityRecommendationUtilities
{
    /**
     * Updates resolved status of existing recommendation rows for the specified hostID based on
     * the indexInfos parameter and the integrity rules assigned to the host or to any
     * security profile in its chain.
     */
    public static void updateResolvedStatusOfHostRecommendationsForIntegrity(
            Integer hostID,
            LinkedList<Integer> securityProfileChain,
            List<DetectionRuleToIndexPeer.IndexInfo> indexInfos,
            TNSession session) throws SQLException
    {
        // Host-level assignments are always collected; the set merges them with profile
        // assignments so a rule assigned both ways is counted once.
        Set<Integer> assignedIntegrityRuleIDSet = new HashSet<Integer>();
        assignedIntegrityRuleIDSet.addAll(HostIntegrityRulePeer.getIntegrityRuleIds(new Where(
                "HostID", hostID),
                session));
        // A null or empty chain skips the profile query, leaving only the host's own assignments.
        if (securityProfileChain != null && securityProfileChain.size() > 0)
        {
            Where whereAssignedInChain = new Where(
                    "SecurityProfileID",
                    Where.IN,
                    Types.INTEGER,
                    securityProfileChain.toArray());
            assignedIntegrityRuleIDSet.addAll(SecurityProfileIntegrityRulePeer.getIntegrityRuleIds(whereAssignedInChain, session));
        }
        // The merged rule IDs and the given index infos go to HostRecoMemQuery, which updates this
        // host's recommendation rows under the integrity-rule element type.
        HostRecoMemQuery.resolveHostRecommendation(
                hostID,
                IntegrityPluginConstants.INTEGRITYRULE,
                assignedIntegrityRuleIDSet,
                indexInfos,
                session);
    }
}
