/*
 * Records which detection expressions each integrity rule uses, keyed against the hosts and
 * security profiles that the rule is assigned to. Every rule is loaded, its rule XML is converted
 * with jspToJava, and the expressions it calls, directly or through other expressions, are
 * resolved with the retriever. Host and security-profile assignment rows are then queried by rule
 * ID and fed, together with the name-to-ID map, into the two caller-supplied maps, which are
 * updated in place. A rule that fails at any step is logged and skipped.
 */
package com.pelsavio.ds.integrity.detectionengine;

import com.dranotix.commoncore.enhancedrulescript.EnhancedRuleScriptUtilities;
import com.dranotix.manager.core.db.DetectionExpressionRetriever;
import com.dranotix.manager.core.enhancedrulescript.ExpressionUsageMap;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.db.HostIntegrityRule;
import com.pelsavio.ds.integrity.db.HostIntegrityRulePeer;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRule;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRulePeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Integrity specific expression usage plugin: uses the detection script of each integrity rule
 * to determine which expressions are used by which host and security profile assignments.
 */
public class IntegrityExpressionUsageMap extends ExpressionUsageMap.ExpressionUsageMapPlugin
{
    /**
     * Shared by all instances; used only to report rules that could not be processed.
     */
    protected static final Log log = LogFactory.getLog(IntegrityExpressionUsageMap.class);
    
    @Override
    public void addAssignmentsToMaps(Map<Integer, Set<Integer>> expressionIDtoHostIDsMap, 
                                     Map<Integer, Set<Integer>> expressionIDtoSecurityProfileIDsMap,
                                     Map<String, Integer> expressionNameToIDMap,
                                     DetectionExpressionRetriever retriever,
                                     TNSession session)
        throws SQLException
    {
        // An empty Criteria selects every integrity rule; an SQLException here propagates to the
        // caller, unlike failures inside the loop.
        List<IntegrityRule> integrityRules = IntegrityRulePeer.doSelect(new Criteria(), session);
        for (IntegrityRule integrityRule: integrityRules)
        {
            try
            {
                // Each rule's script is fetched through the session, one query per rule.
                String code= integrityRule.getRuleXML(session);
                
                code= EnhancedRuleScriptUtilities.jspToJava(code);
                
                // Expressions called by this rule, directly or through other expressions
                Set<String> referencedExpessions= EnhancedRuleScriptUtilities.getCalledExpressionsDeep(code, null, retriever);
                
                //  Host level Bridges
                List<HostIntegrityRule> hostAssignments = HostIntegrityRulePeer.doSelect(new Criteria(new Where("IntegrityRuleID",integrityRule.getIntegrityRuleID())),session);
                // Updates expressionIDtoHostIDsMap from this rule's host assignments and
                // referenced expression names; it runs before the profile step, so a later failure
                // can leave host entries for this rule already added.
                addHostBridges(expressionIDtoHostIDsMap, hostAssignments, referencedExpessions, expressionNameToIDMap);
                
                // Security Profile Level Bridges
                List<SecurityProfileIntegrityRule> securityProfileAssignments = SecurityProfileIntegrityRulePeer.doSelect(new Criteria(new Where("IntegrityRuleID",integrityRule.getIntegrityRuleID())),session);
                // Same as the host step but for security-profile assignments, writing into
                // expressionIDtoSecurityProfileIDsMap.
                addSecurityProfileBridges(expressionIDtoSecurityProfileIDsMap, securityProfileAssignments, referencedExpessions, expressionNameToIDMap);
            }
            catch(Exception e)
            {
                // Catching Exception here lets one unparsable or failing rule be skipped while the
                // loop goes on to the remaining rules.
                log.warn("Unable to parse rule for cache " + integrityRule.getName() + " : " + e.getMessage());
                // The full stack trace is logged, still at warn level, only when debug logging is
                // enabled.
                if(log.isDebugEnabled())
                    log.warn("Unable to parse rule for cache, stack trace. ",e);
            }
        }   
    }
}
