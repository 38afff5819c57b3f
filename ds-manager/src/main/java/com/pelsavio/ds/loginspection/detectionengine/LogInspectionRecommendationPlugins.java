package com.pelsavio.ds.loginspection.detectionengine;

import com.dranotix.commoncore.detectionengine.Rule;
import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.manager.core.db.RecommendableVCPersistentObject;
import com.dranotix.manager.core.db.settings.Setting;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.detectionengine.DetectionEngineFactory;
import com.dranotix.manager.core.detectionengine.HostAssignmentInterface;
import com.dranotix.manager.core.detectionengine.HostExecutionContext;
import com.dranotix.manager.core.detectionengine.SecurityConfigurationElementAssignmentActionImplementation;
import com.dranotix.manager.core.detectionengine.SecurityConfigurationElementAssignmentDelegate;
import com.dranotix.manager.core.util.RecommendationUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.screens.DetectionRulePropertiesBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRule;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverride;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverridePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRule;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.settings.LogInspectionSettingEditable;
import com.pelsavio.ds.loginspection.db.settings.LogInspectionSettingHidden;
import com.pelsavio.ds.loginspection.db.view.LightRecommendationLogInspectionRule;
import com.pelsavio.ds.loginspection.db.view.LightRecommendationLogInspectionRulePeer;
import com.pelsavio.ds.platform.api.RecommendationsManager;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A convenient place to register all the LogInspection plugins to base recommendation engine.
 */
public class LogInspectionRecommendationPlugins
{
    /**
     * Registers every logInspection handler with the recommendations manager. The factory and string
     * generator are keyed by INTEGRITYRULE, so lookups for that element type resolve to the
     * classes below.
     */
    public static void registerPlugins(RecommendationsManager recommendationsManager)
    {
        // recommendation engine plugins
        recommendationsManager.registerRuleRetriever(new LogInspectionRuleRetriever());
        recommendationsManager.registerFlagUpdater(new FlagUpdater());
        
        recommendationsManager.registerSecurityConfigurationElementAssignmentDelegateFactory(LogInspectionPluginConstants.LOGINSPECTIONRULE, new LogInspectionDelegateFactory());
        recommendationsManager.registerHostAssignmentInterfaceDelegateFactory(new HostLogInspectionAssignmentDelegateFactory());
        recommendationsManager.registerHostExecutionContextDelegateFactory(new HostExecutionLogInspectionDelegateFactory());
        recommendationsManager.registerResolvedStatusCallback(new LogInspectionResolvedStatusCallback());
        recommendationsManager.registerRecommendationStringGenerator(LogInspectionPluginConstants.LOGINSPECTIONRULE, new LogInspectionRecommendationStringGenerator());
        
        recommendationsManager.registerDectionRuleProvider(new LogInspectionRuleDetectionRuleProvider());
        recommendationsManager.registerExpressionUsageMapPlugin(new LogInspectionExpressionUsageMap());
    }

    static class FlagUpdater extends DetectionEngineFactory.FlagUpdater
    {
        /**
         * Builds a new RecommendationModeUpdaterLogInspectionRule on each call and hands the whole
         * rule collection to it.
         */
        public void updateRecommendationModeFlags(Collection<Rule> rules, TNSession session) throws SQLException
        {
            RecommendationModeUpdaterLogInspectionRule rmuit = new RecommendationModeUpdaterLogInspectionRule(session);
            rmuit.updateRecommendationModeFlags(rules, session);
        }
    }
    
    static class LogInspectionRuleRetriever extends DetectionEngineFactory.RuleRetriever<LightRecommendationLogInspectionRule>
    {
        /**
         * The empty Criteria has no filter, so every logInspection rule row in the view is returned.
         */
        public List<LightRecommendationLogInspectionRule> getAllRules(TNSession session) throws SQLException
        {
            Criteria crit = new Criteria();
            return LightRecommendationLogInspectionRulePeer.doSelect(crit, session);
        }
    }

    static class LogInspectionDelegateFactory extends SecurityConfigurationElementAssignmentActionImplementation.DelegateFactory
    {
        public SecurityConfigurationElementAssignmentDelegate createDelegate(
                SecurityConfigurationElementAssignmentAction action)
        {
            return new SecurityConfigurationElementAssignmentDelegateLogInspectionRule(action);
        }
    }
    
    static class HostLogInspectionAssignmentDelegateFactory extends HostAssignmentInterface.HostAssignmentInterfaceDelegateFactory<HostLogInspectionRule>
    {
        @Override
        public com.pelsavio.ds.loginspection.detectionengine.LogInspectionRecommendationPlugins.HostLogInspectionAssignmentDelegate createDelegate(Integer hostID, Integer securityProfileID)
        {
            return new HostLogInspectionAssignmentDelegate(hostID, securityProfileID);
        }
    }

    /**
     * Caches one host's direct rule assignments and the rules assigned anywhere in its security
     * profile chain. The caches are filled by loadData and must be loaded before the
     * isRuleAssigned checks are meaningful.
     */
    static class HostLogInspectionAssignmentDelegate extends HostAssignmentInterface.HostAssignmentInterfaceDelegate<HostLogInspectionRule>
    {
        private Map<Integer, HostLogInspectionRule> hostLogInspectionRules = new HashMap<Integer, HostLogInspectionRule>();
        private Set<Integer> profileLogInspectionRules = new HashSet<Integer>();
        
        public HostLogInspectionAssignmentDelegate(Integer hostID, Integer securityProfileID)
        {
            super(hostID, securityProfileID);
        }

        public void loadData(TNConnection session) throws SQLException
        {
            // Direct assignments are keyed by rule ID. If the host has two rows for the same rule,
            // the later row replaces the earlier one in the map.
            List<HostLogInspectionRule> chain = HostLogInspectionRulePeer.doSelect(new Criteria().where("HostID", this.getHostID()), session);
            for (HostLogInspectionRule c : chain)
            {
                hostLogInspectionRules.put(c.getLogInspectionRuleID(), c);
            }
            // Without a security profile the profile set stays empty, so
            // isRuleAssignedToSecurityProfile is false for every rule.
            if(this.getSecurityProfileID() != null)
            {
                // The whole inheritance chain is queried, so a rule inherited from an ancestor
                // profile also counts as assigned to the profile.
                LinkedList<Integer> inheritenceChain = SecurityProfileChainUtils.getProfileInheritanceChain(this.getSecurityProfileID(), session);
    
                List<SecurityProfileLogInspectionRule> profileAssignments =
                        SecurityProfileLogInspectionRulePeer.doSelect(new Criteria(new Where("SecurityProfileID", Where.IN, Types.INTEGER, inheritenceChain.toArray())), session);
                for(SecurityProfileLogInspectionRule t: profileAssignments)
                {
                    profileLogInspectionRules.add(t.getLogInspectionRuleID());
                }
            }
        }

        /**
         * The row is saved before the cache is updated. A save that throws therefore leaves the
         * cache unchanged.
         */
        public void assignRule(Integer logInspectionRuleID, TNSession session) throws SQLException
        {
            HostLogInspectionRule hostLogInspectionRule = new HostLogInspectionRule();
            hostLogInspectionRule.setHostID(getHostID());
            hostLogInspectionRule.setLogInspectionRuleID(logInspectionRuleID);
            hostLogInspectionRule.save(session);
            hostLogInspectionRules.put(logInspectionRuleID, hostLogInspectionRule);
        }

        public boolean isRuleAssigned(Integer logInspectionRuleID)
        {
            return hostLogInspectionRules.containsKey(logInspectionRuleID);
        }

        public boolean isRuleAssignedToSecurityProfile(Integer logInspectionRuleID)
        {
            return profileLogInspectionRules.contains(logInspectionRuleID);
        }

        /**
         * Rule IDs not in the cache are ignored. The cache entry is removed before the database
         * delete, so it is gone even if the delete throws.
         */
        public void deleteRuleAssignment(Integer logInspectionRuleID, TNSession con) throws Exception
        {
            HostLogInspectionRule hi = hostLogInspectionRules.get(logInspectionRuleID);
            if(hi != null)
            {
                this.hostLogInspectionRules.remove(logInspectionRuleID);
                hi.delete(con);
            }
        }

        public Class<HostLogInspectionRule> getRuleClass()
        {
            return HostLogInspectionRule.class;
        }
    }

    static class HostExecutionLogInspectionDelegateFactory extends HostExecutionContext.HostExecutionContextDelegateFactory<LightRecommendationLogInspectionRule>
    {
        @Override
        public HostExecutionLogInspectionDelegate createDelegate(HostExecutionContext hostExecutionContext)
        {
            return new HostExecutionLogInspectionDelegate(hostExecutionContext);
        }
    }
    
    static class HostExecutionLogInspectionDelegate extends HostExecutionContext.HostExecutionContextDelegate<LightRecommendationLogInspectionRule>
    {
        private Map<Integer,LogInspectionRuleOverride> logInspectionRuleProfileOverrides = new HashMap<Integer,LogInspectionRuleOverride>();
        private Map<Integer,LogInspectionRuleOverride> logInspectionRuleHostOverrides = new HashMap<Integer,LogInspectionRuleOverride>();
        
        public HostExecutionLogInspectionDelegate(HostExecutionContext hostExecutionContext)
        {
            super(hostExecutionContext);
        }

        /**
         * Besides returning all light rules, this caches the overrides for this host and its
         * profile chain. isRecommendationsEffectiveOff relies on that cache. Before loadData runs,
         * both maps are empty and only the rule's own mode counts.
         */
        public List<LightRecommendationLogInspectionRule> loadData(TNSession con) throws SQLException
        {
            Criteria crit = new Criteria();
            List<LightRecommendationLogInspectionRule> cacheLogInspectionRules =
                    LightRecommendationLogInspectionRulePeer.doSelect(crit, con);

            LinkedList<Integer> profileChain =
                    SecurityProfileChainUtils.getProfileInheritanceChain(
                            getSecurityProfileID(), con);
    
            // call to cache logInspection overrides
            List<LogInspectionRuleOverride> oLogInspections =
                    LogInspectionRuleOverridePeer.getLogInspectionRuleOverridesFor(
                            getHostID(), profileChain, con);
            // An override with no SecurityProfileID is host-level; any other override is
            // profile-level. Several profile overrides for one rule keep only the last one in list
            // order.
            for (LogInspectionRuleOverride o : oLogInspections)
            {
                Integer id = o.getLogInspectionRuleID();
                if (o.getSecurityProfileID() == null)
                {
                    logInspectionRuleHostOverrides.put(id, o);
                }
                else
                {
                   logInspectionRuleProfileOverrides.put(id, o);
                }
            }
            return cacheLogInspectionRules;
        }

        public Class<LightRecommendationLogInspectionRule> getRuleClass()
        {
            return LightRecommendationLogInspectionRule.class;
        }

        public SecurityConfigurationElementAssignmentAction.ElementType getElementType()
        {
            return LogInspectionPluginConstants.LOGINSPECTIONRULE;
        }
        
        @Override
        public boolean isRecommendationsEffectiveOff(LightRecommendationLogInspectionRule obj)
        {
            Integer id = obj.getLogInspectionRuleID();
            int r = obj.getRecommendationsMode();
            // Combines the rule's own mode with its profile and host overrides. Either override
            // may be null when none exists.
            r = getEffectiveRecommendationModeFor(
                    r, 
                    logInspectionRuleProfileOverrides.get(id), 
                    logInspectionRuleHostOverrides.get(id));
            return RecommendableVCPersistentObject.isRecommendationsOff(r);
        }

        public Setting getAutoApplySetting(TNSession s) throws SQLException
        {
            return Settings.loadHostSettingWithSecurityProfile(
                    LogInspectionSettingEditable.detectionEngineStateAutoApplyLogInspectionRules, 
                    getHostID(), 
                    getSecurityProfileID(), 
                    s);
        }
        
        public Setting getUndoAllowedWhenNoRecommendationsExistSetting(TNSession s) throws SQLException
        {
            // Undo is never allowed for log inspection rules (see isUndoAllowedWhenNoRecommendationsExist),
            // so there is no setting to read.
            return null;
        }

        public boolean isUndoAllowedWhenNoRecommendationsExist()
        {
            return false;
        }

        public void postPerformActions(Context context)
        {

        }
    }

    static class LogInspectionResolvedStatusCallback implements
            IVoidCallback<RecommendationUtilities.ResolvedStatusCallbackData, SQLException>
    {
        @Override
        public void performVoidCallback(RecommendationUtilities.ResolvedStatusCallbackData callbackData) throws SQLException
        {
            // Passes the callback data unchanged to the shared resolver for logInspection rules.
            LogInspectionRecommendationUtilities.updateResolvedStatusOfHostRecommendationsForLogInspection(
                    callbackData.getHostID(), 
                    callbackData.getSecurityProfileChain(), 
                    callbackData.getIndexInfos(), 
                    callbackData.getConnection());
        }
    }
    
    public static class LogInspectionRecommendationStringGenerator extends RecommendationUtilities.RecommendationStringGenerator
    {
        public String generateRecommendationInfoString(
                Locale locale, 
                SecurityConfigurationElementAssignmentAction.ElementType t, 
                SecurityConfigurationElementAssignmentAction.ElementType types[],
                Integer hostID,
                Integer hostSecurityProfileID,
                TNSession session) throws SQLException
        {
            LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(hostSecurityProfileID, session);
            Set<Integer> assigned = getAssigned(hostID, profileChain, session);
            Set<Integer> toAssign = new HashSet<Integer>();
            Set<Integer> toUnassign = new HashSet<Integer>();
            Set<Integer> toUnassignAtPolicyLevel = new HashSet<Integer>();
            
            int recommendedForAssignmentCount = generateRecommendationInfo(t, types, hostID, hostSecurityProfileID, assigned, profileChain, toAssign, toUnassign, toUnassignAtPolicyLevel, session);
            StringBuilder result = new StringBuilder();
            // The result is '#'-separated: assigned text, then the to-assign/to-unassign text,
            // then the count. A policy-level note adds one more segment before the count. For
            // example, 4 assigned, 2 to assign, 1 to unassign and 3 recommended gives "A#B. C#3",
            // or "A#B. C#D#3" with a policy-level note.
            result.append(new Resource(LogInspectionPluginConstants.NAMESPACE, "all.recommendation.recommendationInfo.logInspection.assigned", new Object[] { assigned.size() } ).getString(locale));
            result.append("#");
            // This middle segment may be empty, leaving "##" between the assigned text and the
            // count.
            if (!toAssign.isEmpty())
            {
                result.append(new Resource(LogInspectionPluginConstants.NAMESPACE, "all.recommendation.recommendationInfo.logInspection.toAssign", new Object[] { toAssign.size() } ).getString(locale));
            }
            if(!toUnassign.isEmpty())
            {
                // The ". " separator is written only when both a to-assign and a to-unassign
                // phrase are present.
                result.append(toAssign.isEmpty() ? "" : ". ");
                result.append(new Resource(LogInspectionPluginConstants.NAMESPACE, "all.recommendation.recommendationInfo.logInspection.toUnassign", new Object[] { toUnassign.size() } ).getString(locale));
                if(!toUnassignAtPolicyLevel.isEmpty())
                {
                    result.append("#");
                    // A single rule uses its own resource, which takes no count argument.
                    if(toUnassignAtPolicyLevel.size() == 1)
                    {
                        result.append(new Resource(LogInspectionPluginConstants.NAMESPACE, "all.recommendation.recommendationInfo.logInspection.toUnassignAtPolicyLevel.one").getString(locale));
                    }
                    else
                    {
                        result.append(new Resource(LogInspectionPluginConstants.NAMESPACE, "all.recommendation.recommendationInfo.logInspection.toUnassignAtPolicyLevel", new Object[] { toUnassignAtPolicyLevel.size() } ).getString(locale));
                    }
                }
            }
            result.append("#");
            result.append(Integer.toString(recommendedForAssignmentCount));
            return result.toString();
        }

        /*
         * Fills the sets of rules to assign, to unassign and to unassign at policy level,
         * and returns the number of rules recommended for assignment.
         */
        public static int generateRecommendationInfo(
                SecurityConfigurationElementAssignmentAction.ElementType t,
                SecurityConfigurationElementAssignmentAction.ElementType types[], 
                Integer hostID,
                Integer hostSecurityProfileID,
                Set<Integer> assigned,
                LinkedList<Integer> profileChain,
                Set<Integer> toAssign,
                Set<Integer> toUnassign,
                Set<Integer> toUnassignAtPolicyLevel,
                TNSession session) throws SQLException
        {
            // A null hostID means the info is computed for a security profile
            // (hostSecurityProfileID) rather than for a host.
            boolean forHost = hostID != null;
            List<LogInspectionRuleOverride> iros = LogInspectionRuleOverridePeer.getLogInspectionRuleOverridesFor(hostID, profileChain, session);
            List<LogInspectionRule> logInspectionRules = null;
            Set<Integer> logInspectionRuleIds = null;
            if(forHost)
            {
                logInspectionRuleIds = HostRecoMemQuery.getHostObjIDsForHost(hostID, LogInspectionPluginConstants.LOGINSPECTIONRULE, session);
            }
            else
            {
                logInspectionRuleIds = HostRecoMemQuery.getHostObjIDsForSecurityProfile(hostSecurityProfileID, LogInspectionPluginConstants.LOGINSPECTIONRULE, session);
            }
            // Only LogInspectionRuleID and RecommendationsMode are populated, so other properties of
            // these rule objects carry no data.
            logInspectionRules = LogInspectionRulePeer.doSelect(new Criteria(
                    new Where("LogInspectionRuleID", Where.IN, Types.INTEGER, logInspectionRuleIds.toArray()))
                    .addPropertiesToPopulate(new String[] {"LogInspectionRuleID", "RecommendationsMode" }),
                    session);

            // Overrides are applied in memory before the effective recommended IDs are computed,
            // so overridden modes affect that set.
            LogInspectionRuleOverridePeer.apply(logInspectionRules, iros, false, profileChain);
 
            Set<Integer> idsRecommendedForAssignment = null;
            if(forHost)
            {
                idsRecommendedForAssignment = 
                        RecommendationUtilities.getEffectiveIDsRecommendedForAssignment(
                                HostRecoMemQuery.getRecommendations(
                                        hostID,
                                        HostRecoMemQuery.getMaskedIndexInfos(types, session),
                                        session),
                                logInspectionRules,
                                t);
            }
            else
            {
                // compute ids recommended for assignment used to decide if recommendations that are no longer recommended
                // will be shown in policy page.
                boolean populateRecommendedRuleInfo = Settings.loadSystemSettingAsBoolean(
                        LogInspectionSettingHidden.showUnresolvedRecommendationsInfoInPolicyPage,
                        session);
                // With the setting off, the set is empty. Both loops below are then skipped for a
                // policy, and 0 is returned.
                if(populateRecommendedRuleInfo)
                {
                    idsRecommendedForAssignment = 
                            RecommendationUtilities.getEffectiveIDsRecommendedForAssignment(
                                    HostRecoMemQuery.getRecommendationSummarys(
                                            hostSecurityProfileID,
                                            types,
                                            session),
                                    logInspectionRules,
                                    t);
                }
                else
                {
                    idsRecommendedForAssignment = new HashSet<Integer>();
                }
            }
            
            // A host is always evaluated, even when nothing is recommended.
            if(forHost || !idsRecommendedForAssignment.isEmpty()) // for a policy (!forHost), don't bother if rec list empty
            {
                for(Integer id : idsRecommendedForAssignment)
                {
                    if(!assigned.contains(id))
                    {
                        toAssign.add(id);
                    }
                }
            }
            
            // Recommendability comes from the stored RecommendationsMode. The in-memory overrides
            // applied above do not affect this set.
            Set<Integer> recommendableRules = getRecommendableRules(session);
            if(forHost || !idsRecommendedForAssignment.isEmpty()) // for a policy (!forHost), don't bother if rec list empty
            {
                for(Integer id : assigned)
                {
                    // For example, recommended {1,2,3}, assigned {2,5}, and rule 5 recommendable:
                    // toAssign is {1,3}, toUnassign is {5}, and 3 is returned.
                    if(!idsRecommendedForAssignment.contains(id)
                       && recommendableRules.contains(id))
                    {
                        // only recommend to unassign if the id was recommendable. 
                        toUnassign.add(id);
                    }
                }
            }
            
            // For a host, picks out the rules to unassign that come from some profile in the chain
            // rather than only from the host. The summary reports them separately.
            if(forHost && !toUnassign.isEmpty())
            {
                Where w1 = new Where("securityprofileloginspectionrules", "LogInspectionRuleID", Where.IN, Types.INTEGER, toUnassign.toArray());
                Where w2 = new Where("securityprofileloginspectionrules", "SecurityProfileID", Where.IN, Types.INTEGER, profileChain.toArray());
                List<SecurityProfileLogInspectionRule> ruleList = SecurityProfileLogInspectionRulePeer.doSelect(new Criteria().where(w1, Where.AND, w2), session);
                for(SecurityProfileLogInspectionRule rule : ruleList)
                {
                    toUnassignAtPolicyLevel.add(rule.getLogInspectionRuleID());
                }
            }
            // The count covers every recommended rule, including rules already assigned.
            return idsRecommendedForAssignment.size();
        }

        /**
         * Returns the union of the host's direct assignments and the assignments of every profile
         * in the chain. A null hostID gives profile assignments only. profileChain must not be
         * null, though it may be empty.
         */
        public static Set<Integer> getAssigned(Integer hostID, LinkedList<Integer> profileChain, TNSession session) throws SQLException
        {
            Set<Integer> assigned = new HashSet<Integer>();
            if (hostID != null)
            {
                Criteria criteria = new Criteria()
                    .where("HostID", hostID);
                List<HostLogInspectionRule> bridgeList = HostLogInspectionRulePeer.doSelect(criteria, session);
                for (HostLogInspectionRule bridge : bridgeList)
                {
                    assigned.add(bridge.getLogInspectionRuleID());
                }
            }
            if (!profileChain.isEmpty())
            {
                Criteria criteria = new Criteria()
                    .where("SecurityProfileID", Where.IN, Types.INTEGER, profileChain.toArray());
                List<SecurityProfileLogInspectionRule> bridgeList = SecurityProfileLogInspectionRulePeer.doSelect(criteria, session);
                for (SecurityProfileLogInspectionRule bridge : bridgeList)
                {
                    assigned.add(bridge.getLogInspectionRuleID());
                }
            }
            return assigned;
        }

        private static Set<Integer> getRecommendableRules(TNSession session) throws SQLException
        {
            Set<Integer> recommendable = new HashSet<Integer>();
            // Only rules whose stored RecommendationsMode equals 1 are returned.
            Integer recommendationEnable = new Integer(1);
            Criteria criteria = new Criteria().where("RecommendationsMode", recommendationEnable);
            List<LogInspectionRule> recommendableList = LogInspectionRulePeer.doSelect(criteria, session);
            for (LogInspectionRule rule : recommendableList)
            {
                recommendable.add(rule.getLogInspectionRuleID());
            }
            return recommendable;
        }
    }
    
    static class LogInspectionRuleDetectionRuleProvider extends DetectionRulePropertiesBean.DetectionRuleProvider<LogInspectionRule>
    {
        /**
         * These resources are created once per class and resolved for the caller's locale on each
         * call.
         */
        private static Resource assignmentLabelResource = new Resource(LogInspectionPluginConstants.NAMESPACE, "detectionRuleProperties.actionType.logInspectionRuleAssignmentlabel");
        private static Resource selectLabelResource = new Resource(LogInspectionPluginConstants.NAMESPACE, "detectionRuleProperties.logInspectionRule");
        private static Resource selectPromptResource = new Resource(LogInspectionPluginConstants.NAMESPACE, "detectionRuleProperties.selectLogInspectionRule");
        private static Resource tbuidPromptResource = new Resource(LogInspectionPluginConstants.NAMESPACE, "detectionRuleProperties.logInspectionRuleTBUID");
        
        public List<LogInspectionRule> loadAllRules(TNConnection connection) throws SQLException
        {
            Criteria crit = new Criteria();
            // Only Name and TBUID are populated, and rows with an empty TBUID are excluded from
            // the list.
            crit.orderBy(LogInspectionRule.getSchemaTableStatic().get("Name"), true);
            crit.addPropertyToPopulate("Name");
            crit.addPropertyToPopulate("TBUID");
            crit.where("TBUID", Where.NOT_EQUAL, Types.VARCHAR, "");
            return LogInspectionRulePeer.doSelect(crit, connection);
        }

        public String getActionTypeParameterValue()
        {
            return "loginspectionruleassignment";
        }

        public SecurityConfigurationElementAssignmentAction.ElementType getElementType()
        {
            return LogInspectionPluginConstants.LOGINSPECTIONRULE;
        }

        public String validateObjectWithTBUIDExists(String tbuidString, TNSession con) throws ValidationException, SQLException
        {
            // Returns the TBUID of the first matching rule. No match raises a ValidationException
            // instead of returning null.
            List<LogInspectionRule> list = LogInspectionRulePeer.doSelect(new Criteria(new Where("TBUID",  tbuidString)), con);
            if(list != null && !list.isEmpty())
            {
                return list.get(0).getTBUID();
            }
            else
            {
                throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.detectionRuleBadLogInspectionRule"));
            }
        }

        public String getAssignmentLabel(Locale locale)
        {
            return assignmentLabelResource.getString(locale);
        }

        public String getSelectLabel(Locale locale)
        {
            return selectLabelResource.getString(locale);
        }
        
        public String getSelectPrompt(Locale locale)
        {
            return selectPromptResource.getString(locale);
        }
        
        public String getTBUIDPrompt(Locale locale)
        {
            return tbuidPromptResource.getString(locale);
        }
    }
}
