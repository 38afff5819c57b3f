/*
 * Defines thirteen host tasks that sort hosts by the integrity plugin's scan state and baseline
 * rebuild state, and adds them to or removes them from the HostTasks singleton. A static
 * initializer builds every task once. Each task gets a code, a title resource in the plugin
 * namespace, the same three joins, a list of SQL conditions, and a Java condition evaluated
 * against a loaded Host and its session. Each of the two state columns has one offline task and
 * five tasks for the values 1 to 5, and one no-task entry is chosen only by its SQL conditions.
 * registerHostTasks and deregisterHostTasks must name the same tasks.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.hostobjects.HostTask;
import com.dranotix.manager.core.hostobjects.HostTask.HostTaskBuilder;
import com.dranotix.manager.core.hostobjects.HostTasks;
import com.dranotix.manager.core.util.HostQueryConverter;
import com.dranotix.persistence1.Joins.Join;
import com.dranotix.persistence1.Joins.Type;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.Where.Operator;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Host tasks for the integrity scan state and the baseline rebuild state of a Host, registered with
 * and deregistered from HostTasks.
 */
public class IntegrityHostTasks
{
    /**
     * Scan-state tasks. The OFFLINE task's Java condition wants a positive scan state plus either
     * agent state code 501 or a virtual agent whose power state is not 2. Each numbered task wants
     * its own exact value with the opposite of that agent/power test. So for a given host at most
     * one of OFFLINE and the matching numbered task is true.
     */
    public static final HostTask INTEGRITYSCANSTATE_OFFLINE;
    public static final HostTask INTEGRITYSCANSTATE_1;
    public static final HostTask INTEGRITYSCANSTATE_2;
    public static final HostTask INTEGRITYSCANSTATE_3;
    public static final HostTask INTEGRITYSCANSTATE_4;
    public static final HostTask INTEGRITYSCANSTATE_5;

    /**
     * Rebuild-baseline tasks with the same offline/numbered split as the scan-state tasks, but
     * they read the rebuild baseline state instead. They are tested independently of the
     * scan-state tasks, so one host can match one of each family.
     */
    public static final HostTask BASELINEREBUILD_OFFLINE;
    public static final HostTask BASELINEREBUILD_1;
    public static final HostTask BASELINEREBUILD_2;
    public static final HostTask BASELINEREBUILD_3;
    public static final HostTask BASELINEREBUILD_4;
    public static final HostTask BASELINEREBUILD_5;

    /**
     * Has a Java condition that always returns false and a title taken from HostTasks.NO_TASK, so
     * only its SQL conditions ever select it.
     */
    public static final HostTask INTEGRITY_NO_TASK;

    
    
    /**
     * Runs once, when the class is first initialized (for example on the first call to
     * registerHostTasks), so every final field is built before either method reads it. The join
     * objects and aliases made at the top are shared by all thirteen tasks.
     */
    static
    {
        // Scratch variables reused across the task blocks; each block reassigns both before
        // handing them to its builder.
        List<Where> wheres;
        Where where;

        // One variable feeds both the join and every condition that names the host's own integrity
        // row, so the alias in the join and in the Where objects cannot drift apart.
        String integrityAlias = "j_integrity";
        // A left join, so hosts without an integrity row are still returned, with null integrity
        // columns. The no-task condition depends on this when it tests this alias's HostID for
        // null.
        Join integJoin = new Join(Type.LEFT, IntegrityHost.class, "HostID", "hosts", "HostID", integrityAlias);
        String integrityChildAlias = "j_integritychild";
        // A second join of the same IntegrityHost table, tied to the table named j_child instead
        // of hosts, so a row can match through its child's integrity state. Every builder adds it
        // after HostQueryConverter.CHILD_HOST_JOIN, and the no-task condition also uses the
        // j_child name directly.
        Join integrityChildJoin = new Join(Type.LEFT, IntegrityHost.class, "HostID", "j_child", "HostID", integrityChildAlias);

        // Offline (Integritystate != 0)
        wheres = new ArrayList<Where>();
        where = new Where(integrityAlias, IntegrityHost.INTEGRITYSCANSTATE_COLUMN, Operator.NOT_EQUAL, 0).and(HostTasks.canRunAgentWhere).and(HostTasks.managedWhere).and(HostTasks.NOThostIsOnlineWhere.or(HostTasks.hostIsAgentlessAndVmNotPoweredOn))
                    .or(new Where(integrityChildAlias, IntegrityHost.INTEGRITYSCANSTATE_COLUMN, Operator.NOT_EQUAL, 0).and(HostTasks.childCanRunAgentWhere).and(HostTasks.childManagedWhere).and(HostTasks.NOTchildIsOnlineWhere.or(HostTasks.hostIsAgentlessAndVmNotPoweredOn)));
        // The single Where has two halves joined by or. The first tests the host's own integrity
        // row with the host-level HostTasks checks; the second tests the child's integrity row
        // with the child-level checks. A row matches when either half holds. The list was created
        // fresh just above, so no two tasks are handed the same list object.
        wheres.add(where);

        // Codes in this file are 200 to 205 for scan state, 206 to 211 for baseline rebuild and
        // 299 for no task, each paired with its own resource key. Keep them distinct when adding a
        // task. Every builder adds the same three joins in the same order.
        INTEGRITYSCANSTATE_OFFLINE = new HostTaskBuilder().setCode(200).setResource(new Resource(IntegrityPluginConstants.NAMESPACE, "all.hostStates.titles.integrityScanState.offline")).setDbConditionSelector(null)
                .addJoin(integJoin).addJoin(HostQueryConverter.CHILD_HOST_JOIN).addJoin(integrityChildJoin).setDbConditions(wheres)
                .setJavaCondition((Host host, TNSession session) ->
                {
                    // The extension looked up under the plugin namespace is cast to IntegrityHost
                    // without a check, so another type stored there would throw
                    // ClassCastException. It is only dereferenced after canRunAgent and the
                    // state-code test pass, because && short-circuits.
                    IntegrityHost integrityHost = (IntegrityHost) host.getExtension(IntegrityPluginConstants.NAMESPACE);
                    // Because && binds tighter than ||, the two inner clauses split on whether a
                    // cached parent exists. The power state is read from the parent when it is
                    // non-null and from the host itself otherwise. Example: a virtual agent with
                    // agent state 400 and a cached parent whose power state is 1 gives true; a
                    // parent power state of 2 gives false, and agent state 501 gives true whatever
                    // the power state.
                    return host.canRunAgent() && host.getStateCode() == 0 && integrityHost.getIntegrityScanState() > 0 && (host.getAgentStateCode() == 501 || 
                            (host.isVirtualAgent() && (host.getCachedParentHost(session) != null && host.getCachedParentHost(session).getVirtualPowerState() != 2 ||
                             host.getCachedParentHost(session) == null && host.getVirtualPowerState() != 2)));
                }).build();

        // Integritystate == 1
        wheres = new ArrayList<Where>();
        where = new Where(integrityAlias, IntegrityHost.INTEGRITYSCANSTATE_COLUMN, Operator.EQUAL, 1).and(HostTasks.canRunAgentWhere).and(HostTasks.managedWhere).and(HostTasks.hostIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn))
                    .or(new Where(integrityChildAlias, IntegrityHost.INTEGRITYSCANSTATE_COLUMN, Operator.EQUAL, 1).and(HostTasks.childCanRunAgentWhere).and(HostTasks.childManagedWhere).and(HostTasks.childIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn)));
        wheres.add(where);

        // Same joins and layout as the offline task, but the SQL requires scan state 1 together
        // with hostIsOnlineWhere and NOThostIsAgentlessAndVmNotPoweredOn, or the child
        // counterparts for the child half.
        INTEGRITYSCANSTATE_1 = new HostTaskBuilder().setCode(201).setResource(new Resource(IntegrityPluginConstants.NAMESPACE, "all.hostStates.titles.integrityScanState.1")).setDbConditionSelector(null)
                .addJoin(integJoin).addJoin(HostQueryConverter.CHILD_HOST_JOIN).addJoin(integrityChildJoin).setDbConditions(wheres)
                .setJavaCondition((Host host, TNSession session) ->
                {
                    IntegrityHost integrityHost = (IntegrityHost) host.getExtension(IntegrityPluginConstants.NAMESPACE);
                    // The tail is the exact negation of the offline branch: agent state code is
                    // not 501, and either the host is not a virtual agent or its parent-or-self
                    // power state equals 2. Example: canRunAgent true, state code 0, scan state 1,
                    // agent state 400, not a virtual agent gives true here and false for
                    // INTEGRITYSCANSTATE_OFFLINE; changing the agent state to 501 flips both.
                    return host.canRunAgent() && host.getStateCode() == 0 && integrityHost.getIntegrityScanState() == 1 && host.getAgentStateCode() != 501 &&
                            (!host.isVirtualAgent() || (host.getCachedParentHost(session) == null || host.getCachedParentHost(session).getVirtualPowerState() == 2) && (host.getCachedParentHost(session) != null || host.getVirtualPowerState() == 2));
                }).build();

        // Integritystate == 2
        wheres = new ArrayList<Where>();
        where = new Where(integrityAlias, IntegrityHost.INTEGRITYSCANSTATE_COLUMN, Operator.EQUAL, 2).and(HostTasks.canRunAgentWhere).and(HostTasks.managedWhere).and(HostTasks.hostIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn))
                .or(new Where(integrityChildAlias, IntegrityHost.INTEGRITYSCANSTATE_COLUMN, Operator.EQUAL, 2).and(HostTasks.childCanRunAgentWhere).and(HostTasks.childManagedWhere).and(HostTasks.childIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn)));
        wheres.add(where);

        // Matches INTEGRITYSCANSTATE_1 except that the SQL value and the Java comparison use 2.
        // The five numbered tasks differ only in that value, the code and the resource key, so an
        // edit to one condition must be repeated in all five.
        INTEGRITYSCANSTATE_2 = new HostTaskBuilder().setCode(202).setResource(new Resource(IntegrityPluginConstants.NAMESPACE, "all.hostStates.titles.integrityScanState.2")).setDbConditionSelector(null)
                .addJoin(integJoin).addJoin(HostQueryConverter.CHILD_HOST_JOIN).addJoin(integrityChildJoin).setDbConditions(wheres)
                .setJavaCondition((Host host, TNSession session) ->
                {
                    IntegrityHost integrityHost = (IntegrityHost) host.getExtension(IntegrityPluginConstants.NAMESPACE);
                    // A virtual agent with no cached parent falls back to its own power state.
                    // Example: power state 2 keeps this true, and any other power state moves the
                    // host to the offline task.
                    return host.canRunAgent() && host.getStateCode() == 0 && integrityHost.getIntegrityScanState() == 2 && host.getAgentStateCode() != 501 &&
                            (!host.isVirtualAgent() || (host.getCachedParentHost(session) == null || host.getCachedParentHost(session).getVirtualPowerState() == 2) && (host.getCachedParentHost(session) != null || host.getVirtualPowerState() == 2));
                }).build();

        // Integritystate == 3
        wheres = new ArrayList<Where>();
        where = new Where(integrityAlias, IntegrityHost.INTEGRITYSCANSTATE_COLUMN, Operator.EQUAL, 3).and(HostTasks.canRunAgentWhere).and(HostTasks.managedWhere).and(HostTasks.hostIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn))
                .or(new Where(integrityChildAlias, IntegrityHost.INTEGRITYSCANSTATE_COLUMN, Operator.EQUAL, 3).and(HostTasks.childCanRunAgentWhere).and(HostTasks.childManagedWhere).and(HostTasks.childIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn)));
        wheres.add(where);

        // Code 203 goes with resource key integrityScanState.3; the code and the key rise together
        // across the numbered tasks.
        INTEGRITYSCANSTATE_3 = new HostTaskBuilder().setCode(203).setResource(new Resource(IntegrityPluginConstants.NAMESPACE, "all.hostStates.titles.integrityScanState.3")).setDbConditionSelector(null)
                .addJoin(integJoin).addJoin(HostQueryConverter.CHILD_HOST_JOIN).addJoin(integrityChildJoin).setDbConditions(wheres)
                .setJavaCondition((Host host, TNSession session) ->
                {
                    IntegrityHost integrityHost = (IntegrityHost) host.getExtension(IntegrityPluginConstants.NAMESPACE);
                    // Each numbered condition compares against one fixed value, so an online host
                    // with scan state above 5 matches none of the numbered Java conditions, though
                    // it still satisfies the offline test's positive-state part.
                    return host.canRunAgent() && host.getStateCode() == 0 && integrityHost.getIntegrityScanState() == 3 && host.getAgentStateCode() != 501 &&
                            (!host.isVirtualAgent() || (host.getCachedParentHost(session) == null || host.getCachedParentHost(session).getVirtualPowerState() == 2) && (host.getCachedParentHost(session) != null || host.getVirtualPowerState() == 2));
                }).build();

        // Integritystate == 4
        wheres = new ArrayList<Where>();
        where = new Where(integrityAlias, IntegrityHost.INTEGRITYSCANSTATE_COLUMN, Operator.EQUAL, 4).and(HostTasks.canRunAgentWhere).and(HostTasks.managedWhere).and(HostTasks.hostIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn))
                .or(new Where(integrityChildAlias, IntegrityHost.INTEGRITYSCANSTATE_COLUMN, Operator.EQUAL, 4).and(HostTasks.childCanRunAgentWhere).and(HostTasks.childManagedWhere).and(HostTasks.childIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn)));
        wheres.add(where);

        // Code 204 with resource key integrityScanState.4 and the same three joins in the same
        // order.
        INTEGRITYSCANSTATE_4 = new HostTaskBuilder().setCode(204).setResource(new Resource(IntegrityPluginConstants.NAMESPACE, "all.hostStates.titles.integrityScanState.4")).setDbConditionSelector(null)
                .addJoin(integJoin).addJoin(HostQueryConverter.CHILD_HOST_JOIN).addJoin(integrityChildJoin).setDbConditions(wheres)
                .setJavaCondition((Host host, TNSession session) ->
                {
                    IntegrityHost integrityHost = (IntegrityHost) host.getExtension(IntegrityPluginConstants.NAMESPACE);
                    // Scan state 4 on a host that passes canRunAgent and state code 0; the agent
                    // and power tail is the same as in the other numbered tasks.
                    return host.canRunAgent() && host.getStateCode() == 0 && integrityHost.getIntegrityScanState() == 4 && host.getAgentStateCode() != 501 &&
                            (!host.isVirtualAgent() || (host.getCachedParentHost(session) == null || host.getCachedParentHost(session).getVirtualPowerState() == 2) && (host.getCachedParentHost(session) != null || host.getVirtualPowerState() == 2));
                }).build();

        // Integritystate == 5
        wheres = new ArrayList<Where>();
        where = new Where(integrityAlias, IntegrityHost.INTEGRITYSCANSTATE_COLUMN, Operator.EQUAL, 5).and(HostTasks.canRunAgentWhere).and(HostTasks.managedWhere).and(HostTasks.hostIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn))
                .or(new Where(integrityChildAlias, IntegrityHost.INTEGRITYSCANSTATE_COLUMN, Operator.EQUAL, 5).and(HostTasks.childCanRunAgentWhere).and(HostTasks.childManagedWhere).and(HostTasks.childIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn)));
        wheres.add(where);

        // The last numbered scan-state task; the rebuild tasks below start again at value 1 with
        // code 206.
        INTEGRITYSCANSTATE_5 = new HostTaskBuilder().setCode(205).setResource(new Resource(IntegrityPluginConstants.NAMESPACE, "all.hostStates.titles.integrityScanState.5")).setDbConditionSelector(null)
                .addJoin(integJoin).addJoin(HostQueryConverter.CHILD_HOST_JOIN).addJoin(integrityChildJoin).setDbConditions(wheres)
                .setJavaCondition((Host host, TNSession session) ->
                {
                    IntegrityHost integrityHost = (IntegrityHost) host.getExtension(IntegrityPluginConstants.NAMESPACE);
                    // Same shape as the other numbered conditions, comparing the scan state with
                    // 5.
                    return host.canRunAgent() && host.getStateCode() == 0 && integrityHost.getIntegrityScanState() == 5 && host.getAgentStateCode() != 501 &&
                            (!host.isVirtualAgent() || (host.getCachedParentHost(session) == null || host.getCachedParentHost(session).getVirtualPowerState() == 2) && (host.getCachedParentHost(session) != null || host.getVirtualPowerState() == 2));
                }).build();


        // Offline (Rebuildbaselinestate != 0)
        wheres = new ArrayList<Where>();
        where = new Where(integrityAlias, IntegrityHost.REBUILDBASELINESTATE_COLUMN, Operator.NOT_EQUAL, 0).and(HostTasks.canRunAgentWhere).and(HostTasks.managedWhere).and(HostTasks.NOThostIsOnlineWhere.or(HostTasks.hostIsAgentlessAndVmNotPoweredOn))
                .or(new Where(integrityChildAlias, IntegrityHost.REBUILDBASELINESTATE_COLUMN, Operator.NOT_EQUAL, 0).and(HostTasks.childCanRunAgentWhere).and(HostTasks.childManagedWhere).and(HostTasks.NOTchildIsOnlineWhere.or(HostTasks.hostIsAgentlessAndVmNotPoweredOn)));
        // Same two-half shape as the scan-state offline condition, but it reads
        // REBUILDBASELINESTATE_COLUMN from the same joined integrity rows. The scan-state column
        // plays no part here.
        wheres.add(where);

        // Code 206 begins the rebuild range, and the resources switch to the rebuildBaselineState
        // keys.
        BASELINEREBUILD_OFFLINE = new HostTaskBuilder().setCode(206).setResource(new Resource(IntegrityPluginConstants.NAMESPACE, "all.hostStates.titles.rebuildBaselineState.offline")).setDbConditionSelector(null)
                .addJoin(integJoin).addJoin(HostQueryConverter.CHILD_HOST_JOIN).addJoin(integrityChildJoin).setDbConditions(wheres)
                .setJavaCondition((Host host, TNSession session) ->
                {
                    IntegrityHost integrityHost = (IntegrityHost) host.getExtension(IntegrityPluginConstants.NAMESPACE);
                    // The same offline rule as for scan state, applied to getRebuildBaselineState:
                    // a positive value and either agent state code 501 or a virtual agent whose
                    // parent-or-self power state is not 2.
                    return host.canRunAgent() && host.getStateCode() == 0 && integrityHost.getRebuildBaselineState() > 0 && (host.getAgentStateCode() == 501 ||
                            (host.isVirtualAgent() && (host.getCachedParentHost(session) != null && host.getCachedParentHost(session).getVirtualPowerState() != 2 ||
                             host.getCachedParentHost(session) == null && host.getVirtualPowerState() != 2)));
                }).build();

        // Rebuildbaselinestate == 1
        wheres = new ArrayList<Where>();
        where = new Where(integrityAlias, IntegrityHost.REBUILDBASELINESTATE_COLUMN, Operator.EQUAL, 1).and(HostTasks.canRunAgentWhere).and(HostTasks.managedWhere).and(HostTasks.hostIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn))
                .or(new Where(integrityChildAlias, IntegrityHost.REBUILDBASELINESTATE_COLUMN, Operator.EQUAL, 1).and(HostTasks.childCanRunAgentWhere).and(HostTasks.childManagedWhere).and(HostTasks.childIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn)));
        wheres.add(where);

        // Code 207 with the rebuildBaselineState.1 key; the SQL requires rebuild state 1 and the
        // online checks for host or child.
        BASELINEREBUILD_1 = new HostTaskBuilder().setCode(207).setResource(new Resource(IntegrityPluginConstants.NAMESPACE, "all.hostStates.titles.rebuildBaselineState.1")).setDbConditionSelector(null)
                .addJoin(integJoin).addJoin(HostQueryConverter.CHILD_HOST_JOIN).addJoin(integrityChildJoin).setDbConditions(wheres)
                .setJavaCondition((Host host, TNSession session) ->
                {
                    IntegrityHost integrityHost = (IntegrityHost) host.getExtension(IntegrityPluginConstants.NAMESPACE);
                    // Complement of the rebuild offline check for value 1. For a host with
                    // canRunAgent, state code 0 and rebuild state 1, exactly one of
                    // BASELINEREBUILD_OFFLINE and this condition is true.
                    return host.canRunAgent() && host.getStateCode() == 0 && integrityHost.getRebuildBaselineState() == 1 && host.getAgentStateCode() != 501 &&
                            (!host.isVirtualAgent() || (host.getCachedParentHost(session) == null || host.getCachedParentHost(session).getVirtualPowerState() == 2) && (host.getCachedParentHost(session) != null || host.getVirtualPowerState() == 2));
                }).build();

        // Rebuildbaselinestate == 2
        wheres = new ArrayList<Where>();
        where = new Where(integrityAlias, IntegrityHost.REBUILDBASELINESTATE_COLUMN, Operator.EQUAL, 2).and(HostTasks.canRunAgentWhere).and(HostTasks.managedWhere).and(HostTasks.hostIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn))
                .or(new Where(integrityChildAlias, IntegrityHost.REBUILDBASELINESTATE_COLUMN, Operator.EQUAL, 2).and(HostTasks.childCanRunAgentWhere).and(HostTasks.childManagedWhere).and(HostTasks.childIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn)));
        wheres.add(where);

        // Code 208 for rebuild state 2; only the value, the code and the key differ from
        // BASELINEREBUILD_1.
        BASELINEREBUILD_2 = new HostTaskBuilder().setCode(208).setResource(new Resource(IntegrityPluginConstants.NAMESPACE, "all.hostStates.titles.rebuildBaselineState.2")).setDbConditionSelector(null)
                .addJoin(integJoin).addJoin(HostQueryConverter.CHILD_HOST_JOIN).addJoin(integrityChildJoin).setDbConditions(wheres)
                .setJavaCondition((Host host, TNSession session) ->
                {
                    IntegrityHost integrityHost = (IntegrityHost) host.getExtension(IntegrityPluginConstants.NAMESPACE);
                    // Uses the same parent-or-self power-state test as the numbered scan-state
                    // conditions, compared against rebuild state 2.
                    return host.canRunAgent() && host.getStateCode() == 0 && integrityHost.getRebuildBaselineState() == 2 && host.getAgentStateCode() != 501 &&
                            (!host.isVirtualAgent() || (host.getCachedParentHost(session) == null || host.getCachedParentHost(session).getVirtualPowerState() == 2) && (host.getCachedParentHost(session) != null || host.getVirtualPowerState() == 2));
                }).build();

        // Rebuildbaselinestate == 3
        wheres = new ArrayList<Where>();
        where = new Where(integrityAlias, IntegrityHost.REBUILDBASELINESTATE_COLUMN, Operator.EQUAL, 3).and(HostTasks.canRunAgentWhere).and(HostTasks.managedWhere).and(HostTasks.hostIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn))
                .or(new Where(integrityChildAlias, IntegrityHost.REBUILDBASELINESTATE_COLUMN, Operator.EQUAL, 3).and(HostTasks.childCanRunAgentWhere).and(HostTasks.childManagedWhere).and(HostTasks.childIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn)));
        wheres.add(where);

        // Code 209 for rebuild state 3, built with the same three joins in the same order.
        BASELINEREBUILD_3 = new HostTaskBuilder().setCode(209).setResource(new Resource(IntegrityPluginConstants.NAMESPACE, "all.hostStates.titles.rebuildBaselineState.3")).setDbConditionSelector(null)
                .addJoin(integJoin).addJoin(HostQueryConverter.CHILD_HOST_JOIN).addJoin(integrityChildJoin).setDbConditions(wheres)
                .setJavaCondition((Host host, TNSession session) ->
                {
                    IntegrityHost integrityHost = (IntegrityHost) host.getExtension(IntegrityPluginConstants.NAMESPACE);
                    return host.canRunAgent() && host.getStateCode() == 0 && integrityHost.getRebuildBaselineState() == 3 && host.getAgentStateCode() != 501 &&
                            (!host.isVirtualAgent() || (host.getCachedParentHost(session) == null || host.getCachedParentHost(session).getVirtualPowerState() == 2) && (host.getCachedParentHost(session) != null || host.getVirtualPowerState() == 2));
                }).build();

        // Rebuildbaselinestate == 4
        wheres = new ArrayList<Where>();
        where = new Where(integrityAlias, IntegrityHost.REBUILDBASELINESTATE_COLUMN, Operator.EQUAL, 4).and(HostTasks.canRunAgentWhere).and(HostTasks.managedWhere).and(HostTasks.hostIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn))
                .or(new Where(integrityChildAlias, IntegrityHost.REBUILDBASELINESTATE_COLUMN, Operator.EQUAL, 4).and(HostTasks.childCanRunAgentWhere).and(HostTasks.childManagedWhere).and(HostTasks.childIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn)));
        wheres.add(where);

        // Code 210 for rebuild state 4.
        BASELINEREBUILD_4 = new HostTaskBuilder().setCode(210).setResource(new Resource(IntegrityPluginConstants.NAMESPACE, "all.hostStates.titles.rebuildBaselineState.4")).setDbConditionSelector(null)
                .addJoin(integJoin).addJoin(HostQueryConverter.CHILD_HOST_JOIN).addJoin(integrityChildJoin).setDbConditions(wheres)
                .setJavaCondition((Host host, TNSession session) ->
                {
                    IntegrityHost integrityHost = (IntegrityHost) host.getExtension(IntegrityPluginConstants.NAMESPACE);
                    return host.canRunAgent() && host.getStateCode() == 0 && integrityHost.getRebuildBaselineState() == 4 && host.getAgentStateCode() != 501 &&
                            (!host.isVirtualAgent() || (host.getCachedParentHost(session) == null || host.getCachedParentHost(session).getVirtualPowerState() == 2) && (host.getCachedParentHost(session) != null || host.getVirtualPowerState() == 2));
                }).build();

        // Rebuildbaselinestate == 5
        wheres = new ArrayList<Where>();
        where = new Where(integrityAlias, IntegrityHost.REBUILDBASELINESTATE_COLUMN, Operator.EQUAL, 5).and(HostTasks.canRunAgentWhere).and(HostTasks.managedWhere).and(HostTasks.hostIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn))
                .or(new Where(integrityChildAlias, IntegrityHost.REBUILDBASELINESTATE_COLUMN, Operator.EQUAL, 5).and(HostTasks.childCanRunAgentWhere).and(HostTasks.childManagedWhere).and(HostTasks.childIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn)));
        wheres.add(where);

        // Code 211 for rebuild state 5, the highest code before the no-task entry.
        BASELINEREBUILD_5 = new HostTaskBuilder().setCode(211).setResource(new Resource(IntegrityPluginConstants.NAMESPACE, "all.hostStates.titles.rebuildBaselineState.5")).setDbConditionSelector(null)
                .addJoin(integJoin).addJoin(HostQueryConverter.CHILD_HOST_JOIN).addJoin(integrityChildJoin).setDbConditions(wheres)
                .setJavaCondition((Host host, TNSession session) ->
                {
                    IntegrityHost integrityHost = (IntegrityHost) host.getExtension(IntegrityPluginConstants.NAMESPACE);
                    // A rebuild state above 5 on an online host matches none of the numbered
                    // rebuild conditions, because each compares against a single value.
                    return host.canRunAgent() && host.getStateCode() == 0 && integrityHost.getRebuildBaselineState() == 5 && host.getAgentStateCode() != 501 &&
                            (!host.isVirtualAgent() || (host.getCachedParentHost(session) == null || host.getCachedParentHost(session).getVirtualPowerState() == 2) && (host.getCachedParentHost(session) != null || host.getVirtualPowerState() == 2));
                }).build();

        
        // No Task (Integritystate == 0 and Rebuildbaselinestate == 0, or no integrity row, or virtual type 2, or state code != 0;
        // the same applies to the child host when there is one)
        wheres = new ArrayList<Where>();
        where = new Where(Host.VIRTUALTYPE_COLUMN, Operator.EQUAL, 2)
                .or(new Where(Host.STATECODE_COLUMN, Operator.NOT_EQUAL, 0))
                .or(new Where(integrityAlias, Host.HOSTID_COLUMN, Operator.IS_NULL))
                .or(new Where(integrityAlias, IntegrityHost.INTEGRITYSCANSTATE_COLUMN, Operator.EQUAL, 0).and(new Where(integrityAlias, IntegrityHost.REBUILDBASELINESTATE_COLUMN, Operator.EQUAL, 0)))
                .and(new Where("j_child", Host.HOSTID_COLUMN, Operator.IS_NULL)
            			.or(new Where("j_child", Host.VIRTUALTYPE_COLUMN, Operator.EQUAL, 2))
            			.or(new Where("j_child", Host.STATECODE_COLUMN, Operator.NOT_EQUAL, 0))
                		.or(new Where(integrityChildAlias, Host.HOSTID_COLUMN, Operator.IS_NULL))
            			.or(new Where(integrityChildAlias, IntegrityHost.INTEGRITYSCANSTATE_COLUMN, Operator.EQUAL, 0).and(new Where(integrityChildAlias, IntegrityHost.REBUILDBASELINESTATE_COLUMN, Operator.EQUAL, 0))));
        // The four host-side alternatives are chained with or, and .and is called on the result of
        // that chain, so the j_child group must also hold. The IS_NULL tests on the integrity
        // aliases' HostID catch rows the left joins filled with nulls, and the j_child HostID test
        // covers hosts with no child row. Example: state code 0, both states 0 and no child
        // qualifies; a non-zero scan state excludes the host unless virtual type 2 or a non-zero
        // state code holds instead.
        wheres.add(where);


        // Code 299 sits apart from the 200 to 211 range. The Java condition always returns false,
        // so an in-memory check on a Host never yields this task.
        INTEGRITY_NO_TASK = new HostTaskBuilder().setCode(299).setResource(HostTasks.NO_TASK.getTitleResource()).setDbConditionSelector(null)
                .addJoin(integJoin).addJoin(HostQueryConverter.CHILD_HOST_JOIN).addJoin(integrityChildJoin).setDbConditions(wheres)
                .setJavaCondition((Host host, TNSession session) -> false)
        		.build();

    }

    /**
     * Registers all thirteen tasks with the HostTasks singleton. Calling this method initializes
     * the class first, so the static fields are built before they are passed in. Any task added to
     * the class must also be added here and in deregisterHostTasks.
     */
    public static void registerHostTasks() {
        // Scan-state tasks are registered first, offline before the numbered values, in code order
        // 200 to 205.
        HostTasks.getInstance().registerActiveHostObject(INTEGRITYSCANSTATE_OFFLINE);
        HostTasks.getInstance().registerActiveHostObject(INTEGRITYSCANSTATE_1);
        HostTasks.getInstance().registerActiveHostObject(INTEGRITYSCANSTATE_2);
        HostTasks.getInstance().registerActiveHostObject(INTEGRITYSCANSTATE_3);
        HostTasks.getInstance().registerActiveHostObject(INTEGRITYSCANSTATE_4);
        HostTasks.getInstance().registerActiveHostObject(INTEGRITYSCANSTATE_5);

        // Rebuild-baseline tasks follow in code order 206 to 211.
        HostTasks.getInstance().registerActiveHostObject(BASELINEREBUILD_OFFLINE);
        HostTasks.getInstance().registerActiveHostObject(BASELINEREBUILD_1);
        HostTasks.getInstance().registerActiveHostObject(BASELINEREBUILD_2);
        HostTasks.getInstance().registerActiveHostObject(BASELINEREBUILD_3);
        HostTasks.getInstance().registerActiveHostObject(BASELINEREBUILD_4);
        HostTasks.getInstance().registerActiveHostObject(BASELINEREBUILD_5);

        // The no-task entry, code 299, is registered last.
        HostTasks.getInstance().registerActiveHostObject(INTEGRITY_NO_TASK);
    }

    /**
     * Removes the same thirteen tasks in the order registerHostTasks added them. This list must
     * mirror that method entry for entry, or a task would be left registered or removed without
     * having been added.
     */
    public static void deregisterHostTasks() {
        // Each call fetches the singleton again, as in registerHostTasks, and passes the same
        // static instance that was registered.
        HostTasks.getInstance().deregisterActiveHostObject(INTEGRITYSCANSTATE_OFFLINE);
        HostTasks.getInstance().deregisterActiveHostObject(INTEGRITYSCANSTATE_1);
        HostTasks.getInstance().deregisterActiveHostObject(INTEGRITYSCANSTATE_2);
        HostTasks.getInstance().deregisterActiveHostObject(INTEGRITYSCANSTATE_3);
        HostTasks.getInstance().deregisterActiveHostObject(INTEGRITYSCANSTATE_4);
        HostTasks.getInstance().deregisterActiveHostObject(INTEGRITYSCANSTATE_5);

        HostTasks.getInstance().deregisterActiveHostObject(BASELINEREBUILD_OFFLINE);
        HostTasks.getInstance().deregisterActiveHostObject(BASELINEREBUILD_1);
        HostTasks.getInstance().deregisterActiveHostObject(BASELINEREBUILD_2);
        HostTasks.getInstance().deregisterActiveHostObject(BASELINEREBUILD_3);
        HostTasks.getInstance().deregisterActiveHostObject(BASELINEREBUILD_4);
        HostTasks.getInstance().deregisterActiveHostObject(BASELINEREBUILD_5);

        // The no-task entry is removed last, matching its place at the end of registration.
        HostTasks.getInstance().deregisterActiveHostObject(INTEGRITY_NO_TASK);
    }
}
