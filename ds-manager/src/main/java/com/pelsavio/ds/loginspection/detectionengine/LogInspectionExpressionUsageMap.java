/*
 * Records which hosts and security profiles use each detection expression through log inspection
 * rules and decoders, filling the caller's maps. For each rule, the rule XML and file XML are
 * converted with jspToJava, the called expressions are gathered, and they are linked to the hosts
 * and security profiles assigned that rule. Each decoder's expressions are linked to every host
 * and security profile row that has any log inspection rule assignment. A failure on one rule or
 * decoder is logged and skipped, so the rest still populate the maps.
 */
package com.pelsavio.ds.loginspection.detectionengine;

import com.dranotix.commoncore.enhancedrulescript.EnhancedRuleScriptUtilities;
import com.dranotix.manager.core.db.DetectionExpressionRetriever;
import com.dranotix.manager.core.enhancedrulescript.ExpressionUsageMap;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRule;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoder;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRule;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRulePeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogInspectionExpressionUsageMap extends ExpressionUsageMap.ExpressionUsageMapPlugin {

    static protected final Log log = LogFactory.getLog(LogInspectionExpressionUsageMap.class);

    /**
     * @see com.dranotix.manager.core.enhancedrulescript.ExpressionUsageMap.ExpressionUsageMapPlugin#addAssignmentsToMaps(java.util.Map,
     *      java.util.Map, java.util.Map,
     *      com.dranotix.manager.core.db.DetectionExpressionRetriever,com.pelsavio.ds.platform.objects.mt.TNSession)
     */
    public void addAssignmentsToMaps(Map<Integer, Set<Integer>> expressionIDtoHostIDsMap,
            Map<Integer, Set<Integer>> expressionIDtoSecurityProfileIDsMap, Map<String, Integer> expressionNameToIDMap,
            DetectionExpressionRetriever retriever, TNSession session) throws SQLException {
        // An empty Criteria adds no filter, so every returned rule is scanned and each one costs
        // two assignment queries below.
        List<LogInspectionRule> logInspectionRules = LogInspectionRulePeer.doSelect(new Criteria(), session);
        for (LogInspectionRule logInspectionRule : logInspectionRules) {
            try {
                String ruleCode = EnhancedRuleScriptUtilities.jspToJava(logInspectionRule.getRuleXML(session));
                String fileCode = EnhancedRuleScriptUtilities.jspToJava(logInspectionRule.getFileXML(session));
                // Expressions from the rule code and the file code are merged into one set. An
                // expression called only from the file part still maps to this rule's hosts and
                // profiles.
                Set<String> referencedExpessions = EnhancedRuleScriptUtilities.getCalledExpressionsDeep(ruleCode, null,
                        retriever);
                referencedExpessions.addAll(EnhancedRuleScriptUtilities.getCalledExpressionsDeep(fileCode, null,
                        retriever));

                // Only the assignment rows whose LogInspectionRuleID matches this rule are
                // fetched.
                List<HostLogInspectionRule> hostAssignments = HostLogInspectionRulePeer.doSelect(new Criteria(new Where(
                        "LogInspectionRuleID", logInspectionRule.getLogInspectionRuleID())), session);
                addHostBridges(expressionIDtoHostIDsMap, hostAssignments, referencedExpessions, expressionNameToIDMap);

                List<SecurityProfileLogInspectionRule> securityProfileAssignments = SecurityProfileLogInspectionRulePeer.doSelect(
                        new Criteria(new Where("LogInspectionRuleID", logInspectionRule.getLogInspectionRuleID())),
                        session);
                // Host bridges are added before the security profile query runs. If that query
                // throws, the host entries for this rule stay in the map.
                addSecurityProfileBridges(expressionIDtoSecurityProfileIDsMap, securityProfileAssignments,
                        referencedExpessions, expressionNameToIDMap);
            } catch (Exception e) {
                // Catching Exception keeps one unparseable rule or failed query from stopping the
                // whole map build.
                log.warn("Unable to parse rule for cache " + logInspectionRule.getName() + " : " + e.getMessage());
                if (log.isDebugEnabled()) {
                    // The stack trace is written at warn level, but only when debug logging is
                    // enabled.
                    log.warn("Unable to parse rule for cache, stack trace. ", e);
                }
            }
        }

        // Both assignment lists are loaded once, outside the decoder loop, and reused for every
        // decoder.
        List<HostLogInspectionRule> laHosts = HostLogInspectionRulePeer.doSelect(new Criteria(), session);
        List<SecurityProfileLogInspectionRule> laSecurityProfiles = SecurityProfileLogInspectionRulePeer.doSelect(new Criteria(), session);

        List<LogInspectionDecoder> logInspectionDecoders = LogInspectionDecoderPeer.doSelect(new Criteria(), session);
        for (LogInspectionDecoder logInspectionDecoder : logInspectionDecoders) {
            try {
                String code = EnhancedRuleScriptUtilities.jspToJava(logInspectionDecoder.getDecoderXML(session));
                Set<String> referencedExpessions = EnhancedRuleScriptUtilities.getCalledExpressionsDeep(code, null,
                        retriever);
                // Decoders are not matched to specific rules here. Any host or profile that has at
                // least one rule assignment gets every expression that a decoder calls.
                addHostBridges(expressionIDtoHostIDsMap, laHosts, referencedExpessions, expressionNameToIDMap);
                addSecurityProfileBridges(expressionIDtoSecurityProfileIDsMap, laSecurityProfiles, referencedExpessions,
                        expressionNameToIDMap);
            } catch (Exception e) {
                // A decoder that fails to convert or parse is skipped in the same way, and the
                // later decoders are still processed.
                log.warn("Unable to parse decoder for cache " + logInspectionDecoder.getName() + " : " + e.getMessage());
                if (log.isDebugEnabled()) {
                    log.warn("Unable to parse decoder for cache, stack trace. ", e);
                }
            }
        }
    }
}
