/*
 * Gathers the IDs of every log inspection rule assigned to a host, whether directly or through any
 * security profile in its chain, and passes that set to HostRecoMemQuery so it can resolve the
 * host's log inspection rule recommendations against it.
 */
package com.pelsavio.ds.loginspection.detectionengine;

import com.dranotix.manager.core.db.DetectionRuleToIndexPeer;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRulePeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class LogInspectionRecommendationUtilities {

    public static void updateResolvedStatusOfHostRecommendationsForLogInspection(Integer hostID,
                                                                                 LinkedList<Integer> securityProfileChain,
                                                                                 List<DetectionRuleToIndexPeer.IndexInfo> indexInfos, TNSession session) throws SQLException {
        // A HashSet keeps one entry per rule ID, so a rule assigned both directly and through a
        // profile is counted once.
        Set<Integer> assignedLogInspectionRuleIDSet = new HashSet<Integer>();
        assignedLogInspectionRuleIDSet.addAll(HostLogInspectionRulePeer.getLogInspectionRuleIds(new Where("HostID", hostID), session));
        // When the chain is null or empty, the profile query is skipped and only direct host
        // assignments are resolved.
        if(securityProfileChain != null && securityProfileChain.size() > 0) {
            Where whereAssignedInChain =
                new Where("SecurityProfileID", Where.IN, Types.INTEGER, securityProfileChain.toArray());
            assignedLogInspectionRuleIDSet.addAll(SecurityProfileLogInspectionRulePeer.getLogInspectionRuleIds(whereAssignedInChain, session));
        }
        HostRecoMemQuery.resolveHostRecommendation(hostID, LogInspectionPluginConstants.LOGINSPECTIONRULE, assignedLogInspectionRuleIDSet, indexInfos, session);
    }
}
