/*
 * Keeps, for each tenant, a cached list of compiled tagging rules for new objects and runs rules
 * over objects. The list is built from the auto tag rules flagged to run on future objects plus
 * the plug-ins' built-in rules, then sorted by each rule's order. Any change to the built-in rules
 * or a tenant's rules drops cached lists and bumps a generation counter, so a list compiled while
 * a change happened is not kept. applyRules prepares every rule over the objects, then matches
 * each object against each rule and stores changed tag sets through TaggingUtilities.setTagSetID.
 * runRule feeds batches of objects already logged into applyRules and flushes the shared counters
 * at the end.
 */
package com.dranotix.manager.core.tagging;

import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AutoTagRule;
import com.dranotix.manager.core.db.AutoTagRulePeer;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.ICheckShutdown;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.UserInfo;
import com.pelsavio.ds.platform.objects.mt.DBSession;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs tagging rules: the tenant's auto tag rules that apply to future objects (compiled once and
 * kept until {@link #update} says they changed) and the built-in rules of plug-ins. The post
 * processor hands it every new object; {@link #runRule} applies a rule to the objects logged
 * already.
 */
public final class TaggingSystem {

    private static final Log log = LogFactory.getLog(TaggingSystem.class);

    /**
     * Guarded by synchronizing on itself; getBuiltInRules copies the list under that lock so
     * callers iterate without holding it.
     */
    private static final ThingsByNamespace<ITaggingRule> builtInRules = new ThingsByNamespace<ITaggingRule>();
    /**
     * Keyed by tenant ID, with 0 for sessions without a tenant; a missing entry means the list
     * must be compiled again.
     */
    private static final Map<Integer, List<ITaggingRule>> futureRules = new ConcurrentHashMap<Integer, List<ITaggingRule>>();
    /**
     * Bumped under the futureRules lock on every invalidation; getFutureRules compares it before
     * and after compiling.
     */
    private static final AtomicInteger generation = new AtomicInteger();

    private TaggingSystem() {
    }

    public static void registerTaggingRule(Namespace namespace, ITaggingRule rule) {
        synchronized (builtInRules) {
            builtInRules.addTo(namespace, rule);
        }
        // Clearing every tenant's list makes the next getFutureRules compile again with the new
        // rule included.
        restartForAllTenants();
    }

    public static void deregisterAllTaggingRules(Namespace namespace) {
        synchronized (builtInRules) {
            builtInRules.removeAllFrom(namespace);
        }
        restartForAllTenants();
    }

    static List<ITaggingRule> getBuiltInRules() {
        synchronized (builtInRules) {
            return new ArrayList<ITaggingRule>(builtInRules.getAll());
        }
    }

    /**
     * The tenant's auto tag rules changed: they are compiled again before the next objects are
     * tagged.
     */
    public static void update(ILimitedContext context) {
        Integer tenantID = context.getTenantInfo() == null ? null : context.getTenantInfo().getID();
        // A context without a tenant ID cannot name one entry, so every tenant's list is dropped.
        if (tenantID == null) {
            restartForAllTenants();
        } else {
            synchronized (futureRules) {
                futureRules.remove(tenantID);
                generation.incrementAndGet();
            }
        }
    }

    /**
     * Every tenant's rules are compiled again (after plug-ins changed).
     */
    public static void restartForAllTenants() {
        synchronized (futureRules) {
            futureRules.clear();
            generation.incrementAndGet();
        }
    }

    private static Integer tenantKey(TNSession session) {
        Integer id = session.getTenantInfo() == null ? null : session.getTenantInfo().getID();
        // Sessions without a tenant all share key 0.
        return id == null ? Integer.valueOf(0) : id;
    }

    /**
     * The rules that apply to new objects of the session's tenant, in their order: the auto tag
     * rules set to run on future objects, then the built-in rules.
     */
    public static List<ITaggingRule> getFutureRules(TNSession session) throws SQLException {
        Integer key = tenantKey(session);
        // The read takes no lock; compiling happens outside the lock because it reads the
        // database.
        List<ITaggingRule> rules = futureRules.get(key);
        if (rules == null) {
            int at = generation.get();
            rules = compileFutureRules(session);
            synchronized (futureRules) {
                // If update or restartForAllTenants ran during compiling (generation 5 read
                // before, 6 now), the list may be stale, so it is not cached; this caller still
                // uses it, and the next call compiles again.
                if (at == generation.get()) {
                    futureRules.put(key, rules);
                }
            }
        }
        return rules;
    }

    private static List<ITaggingRule> compileFutureRules(TNSession session) throws SQLException {
        List<ITaggingRule> rules = new ArrayList<ITaggingRule>();
        List<AutoTagRule> autoTagRules = AutoTagRulePeer.doSelect(new Criteria(new Where(AutoTagRule.RUNONFUTURE, true))
                .orderBy(AutoTagRule.PRIORITY, true), session);
        // Host groups, security profiles and administrators are read only when at least one auto
        // tag rule needs compiling.
        if (!autoTagRules.isEmpty()) {
            List<HostGroup> hostGroups = HostGroupPeer.doSelect(new Criteria(), session);
            List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelect(new Criteria(), session);
            Map<Integer, Administrator> administrators = getAdministrators(session);
            for (AutoTagRule autoTagRule : autoTagRules) {
                try {
                    // A rule that throws while compiling is logged and skipped, so the tenant's
                    // other rules still run.
                    CompiledAutoTaggingRule compiled = CompiledAutoTaggingRule.compile(autoTagRule, hostGroups, securityProfiles, administrators, session);
                    if (compiled == null) {
                        log.debug("No compiler for the criteria type " + autoTagRule.getCriteriaType() + " of auto tag rule " + autoTagRule.getAutoTagRuleID());
                    } else {
                        rules.add(compiled);
                    }
                } catch (Exception ex) {
                    log.error("Unable to compile auto tag rule " + autoTagRule.getAutoTagRuleID() + " (" + autoTagRule.getName() + ")", ex);
                }
            }
        }
        rules.addAll(getBuiltInRules());
        // Rules without an order sort last; List.sort is stable, so rules of equal order keep
        // their priority order, auto tag rules ahead of built-in ones.
        rules.sort(Comparator.comparing(r -> r.getOrder() == null ? Integer.MAX_VALUE : r.getOrder().intValue()));
        return rules;
    }

    /**
     * Administrators by ID, for the compiler to resolve the users a rule names.
     */
    static Map<Integer, Administrator> getAdministrators(TNSession session) throws SQLException {
        Map<Integer, Administrator> administrators = new HashMap<Integer, Administrator>();
        for (Administrator administrator : AdministratorPeer.doSelect(new Criteria(), session)) {
            administrators.put(administrator.getAdministratorID(), administrator);
        }
        return administrators;
    }

    /**
     * Compiles one auto tag rule (to run it on the objects logged already).
     *
     * @return null when nothing compiles its criteria type
     */
    public static CompiledAutoTaggingRule compile(AutoTagRule rule, TNSession session) throws Exception {
        // Reads host groups, profiles and administrators on each call; nothing here is cached.
        return CompiledAutoTaggingRule.compile(rule, HostGroupPeer.doSelect(new Criteria(), session),
                SecurityProfilePeer.doSelect(new Criteria(), session), getAdministrators(session), session);
    }

    private static Integer administratorID(ITaggingRule rule) {
        UserInfo user = rule.getUserInfo();
        // A missing or negative user ID is recorded in the history as no administrator.
        return user == null || user.getID() == null || user.getID().intValue() < 0 ? null : user.getID();
    }

    /**
     * Runs rules over objects and stores the tag sets that changed (with a history row for each
     * rule that changed one).
     *
     * @return how many objects changed
     */
    public static int applyRules(List<? extends ITagableObject> objects, List<ITaggingRule> rules, TNSession session, CounterContext counters)
            throws Exception {
        // Returns before any preMatch call when there is nothing to do.
        if (objects.isEmpty() || rules.isEmpty()) {
            return 0;
        }
        // Each rule sees every object through preMatch and then preMatchComplete before any
        // matching starts. A SQLException while preparing is logged and the rule still takes part
        // in matching; other exceptions propagate.
        for (ITaggingRule rule : rules) {
            try {
                for (ITagableObject object : objects) {
                    rule.preMatch(object, session);
                }
                rule.preMatchComplete(session);
            } catch (SQLException ex) {
                log.error("Tagging rule " + rule.getID() + " failed to prepare", ex);
            }
        }
        InterpreterContext interpreterContext = new InterpreterContext();
        int changed = 0;
        for (ITagableObject object : objects) {
            for (ITaggingRule rule : rules) {
                // Read again for each rule. For objects whose tag set setTagSetID updates, a later
                // rule therefore starts from the set an earlier rule gave.
                Integer current = object.getTagSetID();
                boolean matched;
                try {
                    matched = rule.match(object, interpreterContext, session);
                } catch (SQLException ex) {
                    log.error("Tagging rule " + rule.getID() + " failed on object " + object.getID(), ex);
                    // A failing match skips only this rule for this object.
                    continue;
                }
                if (!matched) {
                    continue;
                }
                Integer next = rule.getNewTagSetID(current, session);
                // Null-safe: both null counts as unchanged, so no history row is written.
                boolean same = next == null ? current == null : next.equals(current);
                if (!same) {
                    TaggingUtilities.setTagSetID(object, next, rule.getCommentID(), administratorID(rule), counters, session);
                    // Counts each change, so an object changed by two rules adds 2.
                    changed++;
                }
            }
        }
        return changed;
    }

    /**
     * Runs a rule over the objects of one type logged already.
     *
     * @param check - stops the run when it can no longer continue; null to run to the end
     * @return how many objects changed
     */
    public static int runRule(final ITaggingRule rule, int taggingType, final ICheckShutdown check, TNSession session) throws Exception {
        // A one-rule list lets applyRules do the preparing and matching for a single rule.
        final List<ITaggingRule> rules = new ArrayList<ITaggingRule>();
        rules.add(rule);
        final CounterContext counters = new CounterContext();
        // A one-element array, because the batch lambda can only capture effectively final
        // variables but must add up the total.
        final int[] changed = new int[1];
        final TNSession tenantSession = session;
        // The first lambda lets the rule narrow the batch query; the second handles each batch and
        // returns whether to go on, which is always true when check is null.
        SelectionUtilities.doBatchSelect(taggingType, 0L, null,
                (crit, tableName, primaryKeyColumn, pkColumnType, tagSetIDColumn) -> rule.addToCriteria(crit, tableName, primaryKeyColumn,
                        pkColumnType, tagSetIDColumn, false, tenantSession),
                (List<? extends ITagableObject> found, DBSession con, DBSession objectCon) -> {
                    changed[0] += applyRules(found, rules, tenantSession, counters);
                    return check == null || check.canContinue();
                }, session, session);
        // The counters collect the changes of every batch and are written once, after the last
        // batch.
        counters.flush(session);
        return changed[0];
    }
}
