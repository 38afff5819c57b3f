/*
 * Registers the integrity-rule plugins with a RecommendationsManager so the shared recommendation
 * engine can load integrity rules, track host and security-profile assignments, apply rule
 * overrides and build recommendation summaries. registerPlugins is the entry point; the nested
 * classes are instantiated there and afterwards called back by the engine. The host assignment
 * delegate and the host execution delegate both cache data in loadData that their later query
 * methods read, so loadData has to run before those methods give meaningful answers. The string
 * generator builds a '#'-separated summary from the assign, unassign and policy-level sets that
 * generateRecommendationInfo fills.
 */
package com.pelsavio.ds.integrity.detectionengine;

import com.dranotix.commoncore.detectionengine.Rule;
import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.manager.core.db.RecommendableVCPersistentObject;
import com.dranotix.manager.core.db.settings.Setting;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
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
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.HostIntegrityRule;
import com.pelsavio.ds.integrity.db.HostIntegrityRulePeer;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverride;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverridePeer;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRule;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRulePeer;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingEditable;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingHidden;
import com.pelsavio.ds.integrity.db.view.LightRecommendationIntegrityRule;
import com.pelsavio.ds.integrity.db.view.LightRecommendationIntegrityRulePeer;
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
 * A convenient place to register all the Integrity plugins to base recommendation engine.
 */
public class IntegrityRecommendationPlugins
{
    /**
     * Hands one new instance of each integrity plugin to the manager; the delegate factory and the
     * string generator are keyed by IntegrityPluginConstants.INTEGRITYRULE, while the other
     * registrations take no element type.
     */
    public static void registerPlugins(RecommendationsManager recommendationsManager)
    {
        // recommendation engine plugins
        recommendationsManager.registerRuleRetriever(new IntegrityRuleRetriever());
        recommendationsManager.registerFlagUpdater(new FlagUpdater());
        
        recommendationsManager.registerSecurityConfigurationElementAssignmentDelegateFactory(IntegrityPluginConstants.INTEGRITYRULE, new IntegrityDelegateFactory());
        recommendationsManager.registerHostAssignmentInterfaceDelegateFactory(new HostIntegrityAssignmentDelegateFactory());
        recommendationsManager.registerHostExecutionContextDelegateFactory(new HostExecutionIntegrityDelegateFactory());
        recommendationsManager.registerResolvedStatusCallback(new IntegrityResolvedStatusCallback());
        recommendationsManager.registerRecommendationStringGenerator(IntegrityPluginConstants.INTEGRITYRULE, new IntegrityRecommendationStringGenerator());
        
        recommendationsManager.registerDectionRuleProvider(new IntegrityRuleDetectionRuleProvider());
        recommendationsManager.registerExpressionUsageMapPlugin(new IntegrityExpressionUsageMap());
    }

    /**
     * Builds a fresh RecommendationModeUpdaterIntegrityRule on every call and passes it the same
     * session it was constructed with.
     */
    static class FlagUpdater extends DetectionEngineFactory.FlagUpdater
    {
        public void updateRecommendationModeFlags(Collection<Rule> rules, TNSession session) throws SQLException
        {
            RecommendationModeUpdaterIntegrityRule rmuit = new RecommendationModeUpdaterIntegrityRule(session);
            rmuit.updateRecommendationModeFlags(rules, session);
        }
    }
    
    /**
     * Uses an empty Criteria, so every row of the light integrity-rule view is returned
     * unfiltered.
     */
    static class IntegrityRuleRetriever extends DetectionEngineFactory.RuleRetriever<LightRecommendationIntegrityRule>
    {
        public List<LightRecommendationIntegrityRule> getAllRules(TNSession session) throws SQLException
        {
            Criteria crit = new Criteria();
            return LightRecommendationIntegrityRulePeer.doSelect(crit, session);
        }
    }

    /**
     * Creates a new integrity-rule assignment delegate for each action it is given.
     */
    static class IntegrityDelegateFactory extends SecurityConfigurationElementAssignmentActionImplementation.DelegateFactory
    {
        public SecurityConfigurationElementAssignmentDelegate createDelegate(
                SecurityConfigurationElementAssignmentAction action)
        {
            return new SecurityConfigurationElementAssignmentDelegateIntegrityRule(action);
        }
    }
    
    /**
     * Each call yields a new delegate for one host and profile pair; its caches are empty until
     * loadData is called on it.
     */
    static class HostIntegrityAssignmentDelegateFactory extends HostAssignmentInterface.HostAssignmentInterfaceDelegateFactory<HostIntegrityRule>
    {
        @Override
        public com.pelsavio.ds.integrity.detectionengine.IntegrityRecommendationPlugins.HostIntegrityAssignmentDelegate createDelegate(Integer hostID, Integer securityProfileID)
        {
            return new HostIntegrityAssignmentDelegate(hostID, securityProfileID);
        }
    }

    /**
     * Answers assignment questions for one host from in-memory caches: a map of the host's own
     * assignment rows and a set of rule IDs assigned anywhere in the host's security profile
     * chain.
     */
    static class HostIntegrityAssignmentDelegate extends HostAssignmentInterface.HostAssignmentInterfaceDelegate<HostIntegrityRule>
    {
        /**
         * Keyed by integrity rule ID; if the host has several rows for the same rule, the row read
         * last replaces the earlier ones.
         */
        private Map<Integer, HostIntegrityRule> hostIntegrityRules = new HashMap<Integer, HostIntegrityRule>();
        /**
         * Rule IDs assigned through any profile in the inheritance chain, not profile IDs.
         */
        private Set<Integer> profileIntegrityRules = new HashSet<Integer>();
        
        public HostIntegrityAssignmentDelegate(Integer hostID, Integer securityProfileID)
        {
            super(hostID, securityProfileID);
        }

        /**
         * Adds to the existing map and set without clearing them, so calling it twice merges
         * results rather than replacing them.
         */
        public void loadData(TNConnection session) throws SQLException
        {
            List<HostIntegrityRule> chain = HostIntegrityRulePeer.doSelect(new Criteria().where("HostID", this.getHostID()), session);
            for (HostIntegrityRule c : chain)
            {
                hostIntegrityRules.put(c.getIntegrityRuleID(), c);
            }
            // With no security profile the profile set stays empty, so
            // isRuleAssignedToSecurityProfile returns false for every rule ID.
            if(this.getSecurityProfileID() != null)
            {
                // The IN query against the whole chain picks up assignments made on the host's
                // profile and on every profile it inherits from.
                LinkedList<Integer> inheritenceChain = SecurityProfileChainUtils.getProfileInheritanceChain(this.getSecurityProfileID(), session);
    
                List<SecurityProfileIntegrityRule> profileAssignments =
                        SecurityProfileIntegrityRulePeer.doSelect(new Criteria(new Where("SecurityProfileID", Where.IN, Types.INTEGER, inheritenceChain.toArray())), session);
                for(SecurityProfileIntegrityRule t: profileAssignments)
                {
                    profileIntegrityRules.add(t.getIntegrityRuleID());
                }
            }
        }

        /**
         * Does not check for an existing assignment; the new row is saved first and then cached,
         * so isRuleAssigned sees it without a reload, and a repeated call replaces the cached
         * entry.
         */
        public void assignRule(Integer integrityRuleID, TNSession session) throws SQLException
        {
            HostIntegrityRule hostIntegrityRule = new HostIntegrityRule();
            hostIntegrityRule.setHostID(getHostID());
            hostIntegrityRule.setIntegrityRuleID(integrityRuleID);
            hostIntegrityRule.save(session);
            hostIntegrityRules.put(integrityRuleID, hostIntegrityRule);
        }

        /**
         * Reads only the cache, so it reflects loadData plus changes made through this delegate,
         * not assignments made elsewhere afterwards.
         */
        public boolean isRuleAssigned(Integer integrityRuleID)
        {
            return hostIntegrityRules.containsKey(integrityRuleID);
        }

        public boolean isRuleAssignedToSecurityProfile(Integer integrityRuleID)
        {
            return profileIntegrityRules.contains(integrityRuleID);
        }

        /**
         * An ID with no cached row is a no-op. The cache entry is removed before the row is
         * deleted, so if delete throws the cache already lacks the rule.
         */
        public void deleteRuleAssignment(Integer integrityRuleID, TNSession con) throws Exception
        {
            HostIntegrityRule hi = hostIntegrityRules.get(integrityRuleID);
            if(hi != null)
            {
                this.hostIntegrityRules.remove(integrityRuleID);
                hi.delete(con);
            }
        }

        public Class<HostIntegrityRule> getRuleClass()
        {
            return HostIntegrityRule.class;
        }
    }

    /**
     * Creates one execution delegate per HostExecutionContext it receives.
     */
    static class HostExecutionIntegrityDelegateFactory extends HostExecutionContext.HostExecutionContextDelegateFactory<LightRecommendationIntegrityRule>
    {
        @Override
        public HostExecutionIntegrityDelegate createDelegate(HostExecutionContext hostExecutionContext)
        {
            return new HostExecutionIntegrityDelegate(hostExecutionContext);
        }
    }
    
    /**
     * Supplies integrity rules to host recommendation execution and decides, per rule, whether
     * recommendations are effectively off once host and profile overrides are taken into account.
     */
    static class HostExecutionIntegrityDelegate extends HostExecutionContext.HostExecutionContextDelegate<LightRecommendationIntegrityRule>
    {
        /**
         * Overrides that carry a security profile ID, keyed by rule ID; when several profiles in
         * the chain override one rule, the override read last from the query is the one kept.
         */
        private Map<Integer,IntegrityRuleOverride> integrityRuleProfileOverrides = new HashMap<Integer,IntegrityRuleOverride>();
        /**
         * Overrides with a null security profile ID, which are treated as host-level, keyed by
         * rule ID.
         */
        private Map<Integer,IntegrityRuleOverride> integrityRuleHostOverrides = new HashMap<Integer,IntegrityRuleOverride>();
        
        public HostExecutionIntegrityDelegate(HostExecutionContext hostExecutionContext)
        {
            super(hostExecutionContext);
        }

        /**
         * Returns every light integrity rule and, as a side effect, fills both override maps for
         * this host and its profile chain; isRecommendationsEffectiveOff relies on those maps.
         */
        public List<LightRecommendationIntegrityRule> loadData(TNSession con) throws SQLException
        {
            Criteria crit = new Criteria();
            List<LightRecommendationIntegrityRule> cacheIntegrityRules =
                    LightRecommendationIntegrityRulePeer.doSelect(crit, con);

            LinkedList<Integer> profileChain =
                    SecurityProfileChainUtils.getProfileInheritanceChain(
                            getSecurityProfileID(), con);
    
            // call to cache integrity overrides
            List<IntegrityRuleOverride> oIntegritys =
                    IntegrityRuleOverridePeer.getIntegrityRuleOverridesFor(
                            getHostID(), profileChain, con);
            for (IntegrityRuleOverride o : oIntegritys)
            {
                Integer id = o.getIntegrityRuleID();
                // A null profile ID is what separates a host-level override from a profile-level
                // one.
                if (o.getSecurityProfileID() == null)
                {
                    integrityRuleHostOverrides.put(id, o);
                }
                else
                {
                   integrityRuleProfileOverrides.put(id, o);
                }
            }
            return cacheIntegrityRules;
        }

        public Class<LightRecommendationIntegrityRule> getRuleClass()
        {
            return LightRecommendationIntegrityRule.class;
        }

        public SecurityConfigurationElementAssignmentAction.ElementType getElementType()
        {
            return IntegrityPluginConstants.INTEGRITYRULE;
        }
        
        /**
         * Starts from the rule's stored recommendation mode and combines it with the cached
         * overrides; a rule with no override of a kind passes null for that kind.
         */
        @Override
        public boolean isRecommendationsEffectiveOff(LightRecommendationIntegrityRule obj)
        {
            Integer id = obj.getIntegrityRuleID();
            int r = obj.getRecommendationsMode();
            r = getEffectiveRecommendationModeFor(
                    r, 
                    integrityRuleProfileOverrides.get(id), 
                    integrityRuleHostOverrides.get(id));
            return RecommendableVCPersistentObject.isRecommendationsOff(r);
        }

        /**
         * Resolves the auto-apply integrity rules setting for this host, with the security profile
         * taken into account.
         */
        public Setting getAutoApplySetting(TNSession s) throws SQLException
        {
            return Settings.loadHostSettingWithSecurityProfile(
                    IntegritySettingEditable.detectionEngineStateAutoApplyIntegrityRules, 
                    getHostID(), 
                    getSecurityProfileID(), 
                    s);
        }
        
        /**
         * Loads the undo setting for this host and profile.
         */
        public Setting getUndoAllowedWhenNoRecommendationsExistSetting(TNSession s) throws SQLException
        {
            return Settings.loadHostSettingWithSecurityProfile(
                    SystemSettingHidden.undoSecurityConfigurationElementApplicationIfNoRecoIM, 
                    getHostID(), 
                    getSecurityProfileID(), 
                    s);
        }

        /**
         * Returns false regardless of what getUndoAllowedWhenNoRecommendationsExistSetting would
         * load.
         */
        public boolean isUndoAllowedWhenNoRecommendationsExist()
        {
            return false;
        }

        /**
         * No follow-up work is done for integrity rules after actions are performed.
         */
        public void postPerformActions(Context context)
        {

        }
    }

    /**
     * Passes the host ID, profile chain, index infos and connection from the callback data
     * unchanged to IntegrityRecommendationUtilities.
     */
    static class IntegrityResolvedStatusCallback implements
            IVoidCallback<RecommendationUtilities.ResolvedStatusCallbackData, SQLException>
    {
        @Override
        public void performVoidCallback(RecommendationUtilities.ResolvedStatusCallbackData callbackData) throws SQLException
        {
            IntegrityRecommendationUtilities.updateResolvedStatusOfHostRecommendationsForIntegrity(
                    callbackData.getHostID(), 
                    callbackData.getSecurityProfileChain(), 
                    callbackData.getIndexInfos(), 
                    callbackData.getConnection());
        }
    }
    
    /**
     * Produces the recommendation summary text for a host or a security profile and exposes the
     * set computations it uses as static helpers.
     */
    public static class IntegrityRecommendationStringGenerator extends RecommendationUtilities.RecommendationStringGenerator
    {
        /**
         * Output layout is assigned message, '#', the to-assign and to-unassign messages (joined
         * by ". " when both appear), an optional '#' plus policy-level message, then '#' and the
         * recommended count. Example: 3 assigned, 2 to assign, none to unassign, 4 recommended
         * gives "<assigned 3>#<toAssign 2>#4".
         */
        public String generateRecommendationInfoString(
                Locale locale, 
                SecurityConfigurationElementAssignmentAction.ElementType t, 
                SecurityConfigurationElementAssignmentAction.ElementType types[],
                Integer hostID,
                Integer hostSecurityProfileID,
                TNSession session) throws SQLException
        {
            // The chain supplies the profile IDs used both for the assigned set and for the
            // override and policy-level lookups below.
            LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(hostSecurityProfileID, session);
            Set<Integer> assigned = getAssigned(hostID, profileChain, session);
            Set<Integer> toAssign = new HashSet<Integer>();
            Set<Integer> toUnassign = new HashSet<Integer>();
            Set<Integer> toUnassignAtPolicyLevel = new HashSet<Integer>();
            
            // The three empty sets are output parameters filled by generateRecommendationInfo; the
            // returned value is the size of the recommended-for-assignment set.
            int recommendedForAssignmentCount = generateRecommendationInfo(t, types, hostID, hostSecurityProfileID, assigned, profileChain, toAssign, toUnassign, toUnassignAtPolicyLevel, session);
            StringBuilder result = new StringBuilder();
            // The assigned count is always written, even when it is zero.
            result.append(new Resource(IntegrityPluginConstants.NAMESPACE, "all.recommendation.recommendationInfo.integrity.assigned", new Object[] { assigned.size() } ).getString(locale));
            result.append("#");
            if (!toAssign.isEmpty())
            {
                result.append(new Resource(IntegrityPluginConstants.NAMESPACE, "all.recommendation.recommendationInfo.integrity.toAssign", new Object[] { toAssign.size() } ).getString(locale));
            }
            if(!toUnassign.isEmpty())
            {
                // The ". " separator is added only when a to-assign message precedes it.
                result.append(toAssign.isEmpty() ? "" : ". ");
                result.append(new Resource(IntegrityPluginConstants.NAMESPACE, "all.recommendation.recommendationInfo.integrity.toUnassign", new Object[] { toUnassign.size() } ).getString(locale));
                // The policy-level part appears only inside the to-unassign branch, and
                // generateRecommendationInfo fills that set only for a host with a non-empty
                // to-unassign set.
                if(!toUnassignAtPolicyLevel.isEmpty())
                {
                    result.append("#");
                    // A single policy-level rule uses a separate resource that takes no count
                    // argument.
                    if(toUnassignAtPolicyLevel.size() == 1)
                    {
                        result.append(new Resource(IntegrityPluginConstants.NAMESPACE, "all.recommendation.recommendationInfo.integrity.toUnassignAtPolicyLevel.one").getString(locale));
                    }
                    else
                    {
                        result.append(new Resource(IntegrityPluginConstants.NAMESPACE, "all.recommendation.recommendationInfo.integrity.toUnassignAtPolicyLevel", new Object[] { toUnassignAtPolicyLevel.size() } ).getString(locale));
                    }
                }
            }
            // The trailing count is always appended; with nothing to assign or unassign the text
            // reads "<assigned>##N".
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
            // A null hostID means the summary is computed for the security profile alone.
            boolean forHost = hostID != null;
            List<IntegrityRuleOverride> iros = IntegrityRuleOverridePeer.getIntegrityRuleOverridesFor(hostID, profileChain, session);
            List<IntegrityRule> integrityRules = null;
            Set<Integer> integrityRuleIds = null;
            if(forHost)
            {
                // The candidate rule IDs come from HostRecoMemQuery for either the host or the
                // profile, and only those rules are loaded below.
                integrityRuleIds = HostRecoMemQuery.getHostObjIDsForHost(hostID, IntegrityPluginConstants.INTEGRITYRULE, session);
            }
            else
            {
                integrityRuleIds = HostRecoMemQuery.getHostObjIDsForSecurityProfile(hostSecurityProfileID, IntegrityPluginConstants.INTEGRITYRULE, session);
            }
            // Only the ID and RecommendationsMode columns are populated, since the rules are used
            // for their modes when filtering recommendations.
            integrityRules = IntegrityRulePeer.doSelect(new Criteria(
                    new Where("IntegrityRuleID", Where.IN, Types.INTEGER, integrityRuleIds.toArray()))
                    .addPropertiesToPopulate(new String[] {"IntegrityRuleID", "RecommendationsMode" }),
                    session);

            IntegrityRuleOverridePeer.apply(integrityRules, iros, false, profileChain);
 
            Set<Integer> idsRecommendedForAssignment = null;
            // For a host, recommendations are read for the masked index infos of the given element
            // types.
            if(forHost)
            {
                idsRecommendedForAssignment = 
                        RecommendationUtilities.getEffectiveIDsRecommendedForAssignment(
                                HostRecoMemQuery.getRecommendations(
                                        hostID,
                                        HostRecoMemQuery.getMaskedIndexInfos(types, session),
                                        session),
                                integrityRules,
                                t);
            }
            else
            {
                // compute ids recommended for assignment used to decide if recommendations that are no longer recommended
                // will be shown in policy page.
                boolean populateRecommendedRuleInfo = Settings.loadSystemSettingAsBoolean(
                        IntegritySettingHidden.showUnresolvedRecommendationsInfoInPolicyPage,
                        session);
                // When the hidden system setting is off, the empty set makes the two later blocks
                // skip for a policy, so no to-assign or to-unassign IDs are produced and the
                // method returns 0.
                if(populateRecommendedRuleInfo)
                {
                    idsRecommendedForAssignment = 
                            RecommendationUtilities.getEffectiveIDsRecommendedForAssignment(
                                    HostRecoMemQuery.getRecommendationSummarys(
                                            hostSecurityProfileID,
                                            types,
                                            session),
                                    integrityRules,
                                    t);
                }
                else
                {
                    idsRecommendedForAssignment = new HashSet<Integer>();
                }
            }
            
            // For a host the loop runs even on an empty list, which simply adds nothing.
            if(forHost || !idsRecommendedForAssignment.isEmpty()) // for a policy (!forHost), don't bother if rec list empty
            {
                // to-assign is recommended minus assigned. Example: recommended {1,2,5} and
                // assigned {2,7} give to-assign {1,5}.
                for(Integer id : idsRecommendedForAssignment)
                {
                    if(!assigned.contains(id))
                    {
                        toAssign.add(id);
                    }
                }
            }
            
            // Loads every integrity rule whose RecommendationsMode equals 1, independent of the
            // candidate IDs above.
            Set<Integer> recommendableRules = getRecommendableRules(session);
            if(forHost || !idsRecommendedForAssignment.isEmpty()) // for a policy (!forHost), don't bother if rec list empty
            {
                // to-unassign is assigned minus recommended, restricted to recommendable rules.
                // Continuing the example, 7 is assigned but not recommended, so it is added only
                // if rule 7 is in the recommendable set. For a host with no recommendations, every
                // assigned recommendable rule lands here.
                for(Integer id : assigned)
                {
                    if(!idsRecommendedForAssignment.contains(id)
                       && recommendableRules.contains(id))
                    {
                        // only recommend to unassign if the id was recommendable. 
                        toUnassign.add(id);
                    }
                }
            }
            
            // Finds which to-unassign rules have an assignment row on any profile in the chain;
            // only these are reported at policy level.
            if(forHost && !toUnassign.isEmpty())
            {
                Where w1 = new Where("securityprofileintegrityrules", "IntegrityRuleID", Where.IN, Types.INTEGER, toUnassign.toArray());
                Where w2 = new Where("securityprofileintegrityrules", "SecurityProfileID", Where.IN, Types.INTEGER, profileChain.toArray());
                List<SecurityProfileIntegrityRule> ruleList = SecurityProfileIntegrityRulePeer.doSelect(new Criteria().where(w1, Where.AND, w2), session);
                for(SecurityProfileIntegrityRule rule : ruleList)
                {
                    toUnassignAtPolicyLevel.add(rule.getIntegrityRuleID());
                }
            }
            // Counts every recommended ID, including ones already assigned; in the example above
            // it returns 3.
            return idsRecommendedForAssignment.size();
        }

        /**
         * Unions the host's own assignments (skipped when hostID is null) with assignments on
         * every profile in the chain; a rule assigned both ways counts once. profileChain must be
         * non-null, and an empty chain skips the profile query.
         */
        public static Set<Integer> getAssigned(Integer hostID, LinkedList<Integer> profileChain, TNSession session) throws SQLException
        {
            Set<Integer> assigned = new HashSet<Integer>();
            if (hostID != null)
            {
                Criteria criteria = new Criteria()
                    .where("HostID", hostID);
                List<HostIntegrityRule> bridgeList = HostIntegrityRulePeer.doSelect(criteria, session);
                for (HostIntegrityRule bridge : bridgeList)
                {
                    assigned.add(bridge.getIntegrityRuleID());
                }
            }
            if (!profileChain.isEmpty())
            {
                Criteria criteria = new Criteria()
                    .where("SecurityProfileID", Where.IN, Types.INTEGER, profileChain.toArray());
                List<SecurityProfileIntegrityRule> bridgeList = SecurityProfileIntegrityRulePeer.doSelect(criteria, session);
                for (SecurityProfileIntegrityRule bridge : bridgeList)
                {
                    assigned.add(bridge.getIntegrityRuleID());
                }
            }
            return assigned;
        }

        /**
         * Runs a query over all integrity rules on each call.
         */
        private static Set<Integer> getRecommendableRules(TNSession session) throws SQLException
        {
            Set<Integer> recommendable = new HashSet<Integer>();
            Integer recommendationEnable = new Integer(1);
            Criteria criteria = new Criteria().where("RecommendationsMode", recommendationEnable);
            List<IntegrityRule> recommendableList = IntegrityRulePeer.doSelect(criteria, session);
            for (IntegrityRule rule : recommendableList)
            {
                recommendable.add(rule.getIntegrityRuleID());
            }
            return recommendable;
        }
    }
    
    /**
     * Supplies the detection-rule properties screen with the integrity rule list, labels and TBUID
     * validation for integrity-rule assignment actions.
     */
    static class IntegrityRuleDetectionRuleProvider extends DetectionRulePropertiesBean.DetectionRuleProvider<IntegrityRule>
    {
        /**
         * The resources are static and shared by all instances; each getter resolves the text for
         * the requested locale on every call.
         */
        private static Resource assignmentLabelResource = new Resource(IntegrityPluginConstants.NAMESPACE, "detectionRuleProperties.actionType.integrityRuleAssignmentlabel");
        private static Resource selectLabelResource = new Resource(IntegrityPluginConstants.NAMESPACE, "detectionRuleProperties.integrityRule");
        private static Resource selectPromptResource = new Resource(IntegrityPluginConstants.NAMESPACE, "detectionRuleProperties.selectIntegrityRule");
        private static Resource tbuidPromptResource = new Resource(IntegrityPluginConstants.NAMESPACE, "detectionRuleProperties.integrityRuleTBUID");
        
        /**
         * Sorts by Name, populates only Name and TBUID, and leaves out rules whose TBUID is the
         * empty string.
         */
        public List<IntegrityRule> loadAllRules(TNConnection connection) throws SQLException
        {
            Criteria crit = new Criteria();
            crit.orderBy(IntegrityRule.getSchemaTableStatic().get("Name"), true);
            crit.addPropertyToPopulate("Name");
            crit.addPropertyToPopulate("TBUID");
            crit.where("TBUID", Where.NOT_EQUAL, Types.VARCHAR, "");
            return IntegrityRulePeer.doSelect(crit, connection);
        }

        /**
         * Fixed action-type parameter value that identifies integrity-rule assignment.
         */
        public String getActionTypeParameterValue()
        {
            return "integrityruleassignment";
        }

        public SecurityConfigurationElementAssignmentAction.ElementType getElementType()
        {
            return IntegrityPluginConstants.INTEGRITYRULE;
        }

        /**
         * Returns the stored TBUID of the first matching rule in query order; when no rule
         * matches, a ValidationException with the bad-integrity-rule message is thrown instead.
         */
        public String validateObjectWithTBUIDExists(String tbuidString, TNSession con) throws ValidationException, SQLException
        {
            List<IntegrityRule> list = IntegrityRulePeer.doSelect(new Criteria(new Where("TBUID",  tbuidString)), con);
            if(list != null && !list.isEmpty())
            {
                return list.get(0).getTBUID();
            }
            else
            {
                throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.detectionRuleBadIntegrityRule"));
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
