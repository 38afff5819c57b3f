/*
 * Builds and caches, per tenant, an engine of the enabled detection rules for the current security
 * update version, then uses it to scan a computer. Modules register flag updaters and rule
 * retrievers by namespace; refresh reloads the engine and hands its parsed rules to every flag
 * updater. A scan reads the engine and the computer's data on one connection and runs each rule's
 * named expression in a fresh BeanShell interpreter; expressions can call one another through an
 * engine variable, up to a fixed depth. In one transaction it then replaces the stored
 * recommendations, performs the actions of fired rules and undoes earlier automatic applications
 * whose rule no longer fires.
 */
package com.dranotix.manager.core.detectionengine;

import com.dranotix.commoncore.detectionengine.ExpectedResult;
import com.dranotix.commoncore.detectionengine.Rule;
import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.manager.core.db.DetectionExpressionRetriever;
import com.dranotix.manager.core.db.DetectionRule;
import com.dranotix.manager.core.db.DetectionRulePeer;
import com.dranotix.manager.core.db.DetectionRuleToIndexPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostRecoMemDb;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.manager.core.db.IGlobalIdentifiedObject;
import com.dranotix.manager.core.vs.VSUVersion;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import bsh.Interpreter;

/**
 * The recommendation engine of a tenant: its enabled detection rules, parsed, for the installed
 * security update; the modules' flag updaters (which keep their elements' recommendations mode
 * in line with the rules) and rule retrievers; and the scan of a computer, which evaluates each
 * rule's condition (a detection expression, BeanShell code run with the computer's configuration)
 * and carries out the actions of the rules that fire.
 */
public class DetectionEngineFactory
{
    /**
     * Used only for debug messages: a rule that could not be evaluated, and the summary of each
     * scan.
     */
    private static final Log log = LogFactory.getLog(DetectionEngineFactory.class);

    /** How deep detection expressions may call one another. */
    static final int MAX_EXPRESSION_DEPTH = 16;

    /** A module's updater of its elements' recommendations mode. */
    public abstract static class FlagUpdater
    {
        /**
         * Called by refresh, once per registered updater, with the parsed rules of the newly
         * loaded engine.
         */
        public abstract void updateRecommendationModeFlags(Collection<Rule> rules, TNSession session) throws SQLException;
    }

    /** A module's reader of all its recommendable elements. */
    public abstract static class RuleRetriever<T extends IGlobalIdentifiedObject>
    {
        /**
         * getAllRecommendableElements concatenates the lists of all registered retrievers.
         */
        public abstract List<T> getAllRules(TNSession session) throws SQLException;
    }

    /** A detection rule and its parsed XML. */
    public static class CompiledRule
    {
        private final Integer detectionRuleID;
        private final String tbuid;
        private final Rule rule;

        public CompiledRule(Integer detectionRuleID, String tbuid, Rule rule)
        {
            this.detectionRuleID = detectionRuleID;
            this.tbuid = tbuid;
            this.rule = rule;
        }

        public Integer getDetectionRuleID()
        {
            return detectionRuleID;
        }

        public String getTBUID()
        {
            return tbuid;
        }

        public Rule getRule()
        {
            return rule;
        }

        /** The rule's element-assignment action, or null. */
        public SecurityConfigurationElementAssignmentAction getAction()
        {
            // Null when the rule's action is of any other kind; scanHost then records no
            // recommendation for the rule and cannot undo it.
            return rule.getAction() instanceof SecurityConfigurationElementAssignmentAction ? (SecurityConfigurationElementAssignmentAction) rule.getAction()
                            : null;
        }
    }

    /** The rules of a tenant for one security update version. */
    public static class DetectionEngine
    {
        private final VSUVersion version;
        private final List<CompiledRule> rules;
        /**
         * Filled by the constructor; if two compiled rules share an ID, the later one in the list
         * wins here, though both stay in rules.
         */
        private final Map<Integer, CompiledRule> byID = new HashMap<>();

        DetectionEngine(VSUVersion version, List<CompiledRule> rules)
        {
            this.version = version;
            // A read-only view over the list handed in; load builds a new list for each engine, so
            // no other code keeps a reference to it.
            this.rules = Collections.unmodifiableList(rules);
            for (CompiledRule r : rules)
            {
                byID.put(r.getDetectionRuleID(), r);
            }
        }

        public VSUVersion getVersion()
        {
            return version;
        }

        public List<CompiledRule> getRules()
        {
            return rules;
        }

        public CompiledRule getRule(Integer detectionRuleID)
        {
            return byID.get(detectionRuleID);
        }

        /**
         * Builds a new list on each call, in the same order as getRules.
         */
        public List<Rule> getParsedRules()
        {
            List<Rule> parsed = new ArrayList<>();
            for (CompiledRule r : rules)
            {
                parsed.add(r.getRule());
            }
            return parsed;
        }
    }

    private static final ThingsByNamespace<FlagUpdater> flagUpdaters = new ThingsByNamespace<>();
    private static final ThingsByNamespace<RuleRetriever<? extends IGlobalIdentifiedObject>> retrievers = new ThingsByNamespace<>();
    /**
     * Keyed by tenant ID; a ConcurrentHashMap because scans and refreshes of different tenants can
     * read and replace entries at the same time.
     */
    private static final Map<Integer, DetectionEngine> engines = new ConcurrentHashMap<>();

    /**
     * Only static members, so no instances.
     */
    private DetectionEngineFactory()
    {
    }

    public static void registerFlagUpdater(Namespace namespace, FlagUpdater flagUpdater)
    {
        flagUpdaters.addTo(namespace, flagUpdater);
    }

    public static void deregisterAllFlagUpdaters(Namespace namespace)
    {
        flagUpdaters.removeAllFrom(namespace);
    }

    public static void registerRetriever(Namespace namespace, RuleRetriever<? extends IGlobalIdentifiedObject> retriever)
    {
        retrievers.addTo(namespace, retriever);
    }

    public static void deregisterAllRetrievers(Namespace namespace)
    {
        retrievers.removeAllFrom(namespace);
    }

    /** Every recommendable element of every module. */
    public static List<IGlobalIdentifiedObject> getAllRecommendableElements(TNSession session) throws SQLException
    {
        List<IGlobalIdentifiedObject> all = new ArrayList<>();
        for (RuleRetriever<? extends IGlobalIdentifiedObject> retriever : retrievers.getAll())
        {
            // Elements follow the order in which retrievers.getAll() yields the retrievers.
            all.addAll(retriever.getAllRules(session));
        }
        return all;
    }

    /** Reads and parses the tenant's enabled detection rules (a rule whose XML does not parse is left out). */
    static DetectionEngine load(VSUVersion version, TNSession session) throws SQLException
    {
        List<CompiledRule> compiled = new ArrayList<>();
        // A Criteria with no conditions, so every detection rule the session can see is read;
        // filtering happens below.
        for (DetectionRule detectionRule : DetectionRulePeer.doSelect(new Criteria(), session))
        {
            if (detectionRule.isDisabled())
            {
                continue;
            }
            // A null result means the XML did not parse; such a rule is dropped silently, like a
            // disabled one.
            Rule rule = detectionRule.parseRule();
            if (rule != null)
            {
                compiled.add(new CompiledRule(detectionRule.getDetectionRuleID(), detectionRule.getTBUID(), rule));
            }
        }
        return new DetectionEngine(version, compiled);
    }

    /** The tenant's engine, read again when the security update version changed. */
    public static DetectionEngine getEngine(VSUVersion version, TNSession session) throws SQLException
    {
        Integer tenantID = session.getTenantInfo().getID();
        DetectionEngine engine = engines.get(tenantID);
        // A cached engine is reused only while its version equals the one asked for; any change,
        // including to or from null, triggers a full reload.
        if (engine == null || !sameVersion(engine.getVersion(), version))
        {
            engine = load(version, session);
            engines.put(tenantID, engine);
        }
        return engine;
    }

    private static boolean sameVersion(VSUVersion a, VSUVersion b)
    {
        // Null-safe: two null versions count as the same, so an engine loaded without a version is
        // reused while none is installed.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Reads the rules again (they changed, or a security update was applied), drops the
     * recommendation index cache and, with updateFlags, has the modules set their elements'
     * recommendations mode from the rules.
     */
    public static void refresh(boolean updateFlags, VSUVersion version, TNSession session) throws SQLException
    {
        // Loads unconditionally, unlike getEngine, and replaces the tenant's cached engine before
        // anything else runs.
        DetectionEngine engine = load(version, session);
        engines.put(session.getTenantInfo().getID(), engine);
        DetectionRuleToIndexPeer.clearCache(session.getContext());
        if (updateFlags)
        {
            List<Rule> rules = engine.getParsedRules();
            for (FlagUpdater updater : flagUpdaters.getAll())
            {
                // Updaters run in the order flagUpdaters.getAll() returns them; an SQLException
                // from one stops the rest, though the new engine is already cached and the index
                // cache cleared.
                updater.updateRecommendationModeFlags(rules, session);
            }
        }
    }

    /** Forgets every tenant's engine (they are read again on next use). */
    public static void clear()
    {
        // Affects all tenants; each one's next getEngine call reloads from the database.
        engines.clear();
    }

    /** Detection rule ID to the rule's causal information (the why of its recommendations). */
    public static Map<Integer, String> getRuleIDToCausalInfo(VSUVersion version, TNSession session) throws SQLException
    {
        Map<Integer, String> result = new HashMap<>();
        // Goes through getEngine, so this may reload the rules; a rule without causal information
        // maps to whatever getCausalInfo returns, possibly null.
        for (CompiledRule r : getEngine(version, session).getRules())
        {
            result.put(r.getDetectionRuleID(), r.getRule().getCausalInfo());
        }
        return result;
    }

    // ------------------------------------------------------------------ evaluation

    /** What a detection expression calls to evaluate another one: engine.call("Name", args). */
    public static class ExpressionCaller
    {
        private final EvaluationContextConcrete evaluationContext;
        private final DetectionExpressionRetriever retriever;
        /**
         * The depth of the expression this caller was handed to; call passes depth + 1 to the
         * expression it starts.
         */
        private final int depth;

        ExpressionCaller(EvaluationContextConcrete evaluationContext, DetectionExpressionRetriever retriever, int depth)
        {
            this.evaluationContext = evaluationContext;
            this.retriever = retriever;
            this.depth = depth;
        }

        public Object call(String expressionName, Object... args) throws Exception
        {
            List<Object> params = new ArrayList<>();
            // BeanShell can pass a null array for the varargs, which gives the called expression
            // an empty parameter list.
            if (args != null)
            {
                Collections.addAll(params, args);
            }
            // Example: a rule's expression runs at depth 0, its engine.call at 1, and so on; depth
            // 16 still runs, and the call that would reach 17 throws.
            return evaluateExpression(expressionName, params, evaluationContext, retriever, depth + 1);
        }
    }

    /**
     * Evaluates the named detection expression: its code runs in BeanShell with host (the
     * HostConfigurationConcrete), context (the EvaluationContextConcrete), args (and arg0,
     * arg1 ...) and engine (to call other expressions) set; the value of the code is the result.
     */
    public static Object evaluateExpression(String expressionName, List<Object> params, EvaluationContextConcrete evaluationContext,
                    DetectionExpressionRetriever retriever, int depth) throws Exception
    {
        // Checked before the code is fetched, so runaway recursion fails without further lookups.
        if (depth > MAX_EXPRESSION_DEPTH)
        {
            throw new Exception("Detection expressions call one another too deeply at " + expressionName);
        }
        String code = retriever.getExpressionXML(expressionName);
        if (code == null)
        {
            throw new Exception("No detection expression " + expressionName);
        }
        // A new interpreter per evaluation keeps variables set by one expression from leaking into
        // another, including into the caller's.
        Interpreter interpreter = new Interpreter();
        interpreter.set("host", evaluationContext.getHostConfiguration());
        interpreter.set("context", evaluationContext);
        // Both forms are set: with parameters ["eth0", 5] the code sees args as a two-element
        // array and also arg0 = "eth0" and arg1 = 5.
        interpreter.set("args", params.toArray());
        for (int i = 0; i < params.size(); i++)
        {
            interpreter.set("arg" + i, params.get(i));
        }
        // The caller carries this evaluation's depth, which is what bounds nested calls.
        interpreter.set("engine", new ExpressionCaller(evaluationContext, retriever, depth));
        // The value of the last statement evaluated is the result; BeanShell errors surface as
        // exceptions to the caller.
        return interpreter.eval(code);
    }

    /** Whether a condition's result is the one the rule expects (without an expectation: true, or any non-null non-Boolean value). */
    static boolean matches(Object result, ExpectedResult expected)
    {
        // An expect-null setting takes precedence over any expected boolean: true needs a null
        // result, false any non-null one.
        if (expected != null && expected.getExpectNull() != null)
        {
            return expected.getExpectNull().booleanValue() ? result == null : result != null;
        }
        Boolean wanted = expected == null ? null : expected.getExpectBoolean();
        if (wanted == null)
        {
            // Without an expected boolean, a Boolean result counts by its value and any other
            // non-null result counts as a match; a null never does.
            return result instanceof Boolean ? ((Boolean) result).booleanValue() : result != null;
        }
        if (result == null)
        {
            return false;
        }
        // Non-Boolean results compare through their trimmed text: " TRUE " becomes true, so it
        // matches an expected true, while "yes" or 1 become false and match only an expected
        // false.
        Boolean actual = result instanceof Boolean ? (Boolean) result : Boolean.valueOf(String.valueOf(result).trim());
        return wanted.equals(actual);
    }

    static List<Object> parameters(Rule rule)
    {
        List<Object> params = new ArrayList<>();
        // Copies the rule's parameters into a new list, so each evaluation gets its own; no
        // parameters gives an empty list.
        Iterable<?> ps = rule.getConditionEvaluateExpressionParameters();
        if (ps != null)
        {
            for (Object p : ps)
            {
                params.add(p);
            }
        }
        return params;
    }

    /** The rules whose condition holds for the computer (a rule whose expression fails is left out). */
    public static List<CompiledRule> evaluate(DetectionEngine engine, EvaluationContextConcrete evaluationContext, TNSession session)
    {
        // One retriever serves every rule and nested call of this evaluation.
        DetectionExpressionRetriever retriever = new DetectionExpressionRetriever(session);
        List<CompiledRule> fired = new ArrayList<>();
        for (CompiledRule r : engine.getRules())
        {
            String expression = r.getRule().getConditionEvaluateExpressionName();
            // A rule with no expression name can never fire, so it is skipped rather than treated
            // as a match.
            if (expression == null || expression.isEmpty())
            {
                continue;
            }
            try
            {
                Object result = evaluateExpression(expression, parameters(r.getRule()), evaluationContext, retriever, 0);
                if (matches(result, r.getRule().getConditionExpectedResult()))
                {
                    fired.add(r);
                }
            }
            catch (Exception ex)
            {
                // Any Exception, including the depth limit or a missing expression, only leaves
                // this rule out; the remaining rules are still evaluated.
                log.debug("Detection rule " + r.getDetectionRuleID() + " (" + expression + ") could not be evaluated: " + ex.getMessage());
            }
        }
        return fired;
    }

    /** What a scan of a computer came to. */
    public static class ScanResult
    {
        public int rulesFired;
        public int recommendations;
        public int unresolved;
        public int applied;
        public int undone;

        public boolean changedComputer()
        {
            // Only applications and undos count; new or unresolved recommendations alone do not
            // mean the computer changed.
            return applied + undone > 0;
        }

        @Override
        public String toString()
        {
            return rulesFired + " rules fired, " + recommendations + " recommendations (" + unresolved + " unresolved), " + applied
                            + " applied, " + undone + " undone";
        }
    }

    /**
     * Scans a computer: evaluates the rules with the facts its agent reported, stores its
     * recommendations (replacing the earlier ones), applies them where auto-apply is on and takes
     * back earlier automatic applications whose rule no longer fires (where allowed).
     */
    public static ScanResult scanHost(HostExecutionContext hostCtx, Map<String, ?> reportedFacts, Context context) throws Exception
    {
        Host host = hostCtx.getConfigurationHost();
        Integer hostID = host.getHostID();
        DetectionEngine engine;
        List<CompiledRule> fired;
        // The connection is used for reading only and is closed before the transaction starts, so
        // expressions run outside the write transaction.
        try (TNConnection connection = context.beginConnection())
        {
            engine = getEngine(VSUVersion.getCurrentVSUVersion(connection), connection);
            // The computer's data must be loaded before the configuration and expressions that
            // read through hostCtx are built.
            hostCtx.loadData(connection);
            HostConfigurationConcrete configuration = new HostConfigurationConcrete(host, reportedFacts, connection);
            fired = evaluate(engine, new EvaluationContextConcrete(hostCtx, configuration, connection), connection);
        }

        // Taken from the cache before clearRecommendations below, so the earlier state survives
        // the wipe; keyed by rule ID, a later entry with the same ID replaces an earlier one.
        Map<Integer, HostRecoMemQuery.Recommendation> previous = new LinkedHashMap<>();
        if (hostCtx.getHostRecommendationsFromCache() != null)
        {
            for (HostRecoMemQuery.Recommendation rec : hostCtx.getHostRecommendationsFromCache())
            {
                previous.put(rec.getDetectionRuleID(), rec);
            }
        }

        ScanResult result = new ScanResult();
        result.rulesFired = fired.size();
        Set<Integer> firedIDs = new HashSet<>();
        try (TNTransaction transaction = context.beginTransaction())
        {
            // Every stored recommendation of the computer is removed and only those of rules
            // firing now are recreated.
            HostRecoMemQuery.clearRecommendations(hostID, transaction);
            for (CompiledRule r : fired)
            {
                // Recorded before the checks below, so a fired rule with no action or no
                // recommendation still shields its earlier auto-applied recommendation from being
                // undone.
                firedIDs.add(r.getDetectionRuleID());
                SecurityConfigurationElementAssignmentAction action = r.getAction();
                if (action == null)
                {
                    continue;
                }
                SecurityConfigurationElementAssignmentActionImplementation.Outcome outcome = new SecurityConfigurationElementAssignmentActionImplementation(
                                action).perform(hostCtx, transaction);
                if (!outcome.isRecommendation())
                {
                    continue;
                }
                HostRecoMemQuery.Recommendation before = previous.get(r.getDetectionRuleID());
                // The auto-applied mark carries over: a rule applied automatically last scan and
                // only resolved now (for example already assigned) keeps the mark, so it can be
                // undone later when the rule stops firing.
                boolean autoApplied = outcome == SecurityConfigurationElementAssignmentActionImplementation.Outcome.APPLIED
                                || (outcome == SecurityConfigurationElementAssignmentActionImplementation.Outcome.RESOLVED && before != null
                                                && before.isAutoApplied());
                // Any outcome but UNRESOLVED counts as resolved, APPLIED included.
                boolean resolved = outcome != SecurityConfigurationElementAssignmentActionImplementation.Outcome.UNRESOLVED;
                HostRecoMemQuery.createRecommendations(hostID, r.getTBUID(), resolved, autoApplied, false, transaction);
                result.recommendations++;
                if (!resolved)
                {
                    result.unresolved++;
                }
                if (outcome == SecurityConfigurationElementAssignmentActionImplementation.Outcome.APPLIED)
                {
                    result.applied++;
                }
            }
            // Undoes only recommendations that were auto-applied, whose rule did not fire this
            // scan, and whose element type the computer allows to be undone.
            for (HostRecoMemQuery.Recommendation rec : previous.values())
            {
                if (!rec.isAutoApplied() || firedIDs.contains(rec.getDetectionRuleID()) || !hostCtx.isUndoAllowed(rec.getElementType(), transaction))
                {
                    continue;
                }
                // Null when the rule is no longer in the engine, such as disabled or with
                // unparsable XML; then nothing is undone and the recommendation is simply dropped.
                CompiledRule r = engine.getRule(rec.getDetectionRuleID());
                if (r != null && r.getAction() != null
                                && new SecurityConfigurationElementAssignmentActionImplementation(r.getAction()).undo(hostCtx, transaction))
                {
                    result.undone++;
                }
            }
            // The recommendation store is saved inside the transaction, before the commit, so it
            // is written together with the recommendation changes.
            HostRecoMemDb.saveHostRecommendationStore(hostID, transaction);
            context.commit(transaction);
        }
        // Runs after the commit and on the context, not the transaction, so it happens only once
        // the scan's changes are committed.
        HostRecoMemDb.markComplete(hostID, context);
        hostCtx.postPerformActions(context);
        log.debug("Recommendation scan of computer " + hostID + ": " + result);
        return result;
    }
}
