/*
 * Defines seven host-task descriptors for the app control feature: offline, pending and
 * in-progress states for inventory building and for ruleset update, plus a no-task fallback. Each
 * task pairs a database filter with a Java predicate over a loaded Host and session. The database
 * filter is built from Where clauses over left joins that attach the app control extension rows to
 * the host and to its child host. The static initializer builds all seven once at class load.
 * registerHostTasks then hands these same instances to the HostTasks singleton, and
 * deregisterHostTasks passes them back to withdraw them.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.hostobjects.HostTask;
import com.dranotix.manager.core.hostobjects.HostTasks;
import com.dranotix.manager.core.util.HostQueryConverter;
import com.dranotix.persistence1.Joins.Join;
import com.dranotix.persistence1.Joins.Type;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.Where.Operator;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.AppControlPluginResources;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.ArrayList;
import java.util.List;

/**
 * hold host tasks related to app control feature.
 */
public class AppControlHostTasks {

	/**
	 * Task descriptors, all with codes in the 300 range. Each inventory building field is matched
	 * on the extension's inventory building state, using the same 0/1/2 values as the ruleset
	 * fields.
	 */
	public static final HostTask INVENTORY_BUILDING_OFFLINE;
	public static final HostTask INVENTORY_BUILDING_1; // pending
	public static final HostTask INVENTORY_BUILDING_2; // in progress
	/**
	 * The ruleset update fields are tested against the extension's ruleset update mode rather than
	 * the inventory building state, but otherwise follow the same pattern as the inventory
	 * building ones.
	 */
	public static final HostTask RULESET_UPDATE_OFFLINE;
	public static final HostTask RULESET_UPDATE_1; // pending
	public static final HostTask RULESET_UPDATE_2; // in progress
	/**
	 * Fallback task with code 399, matched only through its database conditions.
	 */
	public static final HostTask APPCONTROL_NO_TASK;
	
	static {
		// Alias for a LEFT join of AppControlHost rows onto the hosts table by HostID. Because the
		// join is LEFT, hosts without an app control row still appear with null extension columns,
		// which APPCONTROL_NO_TASK tests with IS_NULL.
		String appControlAlias = "j_appcontrol";
		Join appControlJoin = new Join(Type.LEFT, AppControlHost.class, "HostID", "hosts", "HostID", appControlAlias);
		String appControlChildAlias = "j_appcontrolchild";
		// Attaches AppControlHost rows to the "j_child" alias by HostID. That alias is the child
		// host that APPCONTROL_NO_TASK also reads, so the join that introduces it must already be
		// in the join list.
		Join appControlChildJoin = new Join(Type.LEFT, AppControlHost.class, "HostID", "j_child", "HostID", appControlChildAlias);
		// Reused for every task, but a fresh list is created before each builder so no task shares
		// another's condition list.
		List<Where> wheres;
		Where where;

		// INVENTORY BUILDING: OFFLINE
		wheres = new ArrayList<Where>();
		where = new Where(appControlAlias, AppControlHost.INVENTORYBUILDINGSTATE, Operator.NOT_EQUAL, 0)
			.and(HostTasks.canRunAgentWhere).and(HostTasks.managedWhere)
			.and(HostTasks.NOThostIsOnlineWhere.or(HostTasks.hostIsAgentlessAndVmNotPoweredOn))
			.or(new Where(appControlChildAlias, AppControlHost.INVENTORYBUILDINGSTATE, Operator.NOT_EQUAL, 0)
				.and(HostTasks.childCanRunAgentWhere).and(HostTasks.childManagedWhere)
				.and(HostTasks.NOTchildIsOnlineWhere.or(HostTasks.hostIsAgentlessAndVmNotPoweredOn))
				);
		// The condition has two branches joined by or. The first tests the host's own app control
		// row: nonzero state, able to run an agent, managed, and either not online or an agentless
		// VM that is not powered on. The second applies the same tests to the child host's row
		// through the child alias.
		wheres.add(where);
		// Built with code 300. All seven builders add the same three joins in the same order, so
		// every task's conditions can refer to both app control aliases.
		INVENTORY_BUILDING_OFFLINE = new HostTask.HostTaskBuilder()
		.setCode(new Integer(300))
		.setResource(AppControlPluginResources.HOST_STATE_INVENTORY_BUILDING_OFFLINE)
		.setDbConditionSelector(null)
		.addJoin(appControlJoin)
		.addJoin(HostQueryConverter.CHILD_HOST_JOIN)
		.addJoin(appControlChildJoin) // must come after CHILD_HOST_JOIN
		.setDbConditions(wheres)
		.setJavaCondition((Host host, TNSession session) -> {
			// The cast assumes the extension stored under the app control namespace is an
			// AppControlHost. It is read only after canRunAgent and a zero state code pass,
			// because && short-circuits.
			AppControlHost appControlHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
			// Offline means agent state 501, or a virtual agent whose relevant power state is not
			// 2. The relevant power state is the cached parent host's when a parent exists, else
			// the host's own. Example: a virtual agent whose parent has power state 1 is offline;
			// a parentless one with its own state 2 is not, unless its agent state is 501.
			return host.canRunAgent() && host.getStateCode() == 0 && 
						appControlHost.getInventoryBuildingState() != 0 && 
						(host.getAgentStateCode() == 501 || 
							((host.isVirtualAgent()) && 
								((host.getCachedParentHost(session) != null && host.getCachedParentHost(session).getVirtualPowerState() != 2) ||
								 (host.getCachedParentHost(session) == null && host.getVirtualPowerState() != 2))));
		}).build();

		// INVENTORY BUILDING: PENDING
		wheres = new ArrayList<Where>();
		where = new Where(appControlAlias, AppControlHost.INVENTORYBUILDINGSTATE, Operator.EQUAL, 1)
			.and(HostTasks.canRunAgentWhere).and(HostTasks.managedWhere)
			.and(HostTasks.hostIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn))
			.or(new Where(appControlChildAlias, AppControlHost.INVENTORYBUILDINGSTATE, Operator.EQUAL, 1)
				.and(HostTasks.childCanRunAgentWhere).and(HostTasks.childManagedWhere)
				.and(HostTasks.childIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn))
				);
		wheres.add(where);
		INVENTORY_BUILDING_1 = new HostTask.HostTaskBuilder()
		.setCode(new Integer(301))
		.setResource(AppControlPluginResources.HOST_STATE_INVENTORY_BUILDING_REQUESTED_USER)
		.setDbConditionSelector(null)
		.addJoin(appControlJoin)
		.addJoin(HostQueryConverter.CHILD_HOST_JOIN)
		.addJoin(appControlChildJoin) // must come after CHILD_HOST_JOIN
		.setDbConditions(wheres)
		.setJavaCondition((Host host, TNSession session) -> {
			AppControlHost appControlHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
			// The power test is the logical complement of the offline one. The agent state must
			// not be 501, and the host is either not virtual or its relevant power state equals 2.
			// Trace: parent present with power 2 makes both inner clauses true; no parent and own
			// state 2 also passes. A host with building state 1 therefore cannot satisfy both this
			// and the offline predicate.
			return host.canRunAgent() && host.getStateCode() == 0 && 
						appControlHost.getInventoryBuildingState() == 1 &&
						host.getAgentStateCode() != 501 &&
						(!host.isVirtualAgent() ||
							((host.getCachedParentHost(session) == null || host.getCachedParentHost(session).getVirtualPowerState() == 2) &&
							 (host.getCachedParentHost(session) != null || host.getVirtualPowerState() == 2)));
		}).build();

		// INVENTORY BUILDING: IN PROGRESS
		wheres = new ArrayList<Where>();
		where = new Where(appControlAlias, AppControlHost.INVENTORYBUILDINGSTATE, Operator.EQUAL, 2)
			.and(HostTasks.canRunAgentWhere).and(HostTasks.managedWhere)
			.and(HostTasks.hostIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn))
			.or(new Where(appControlChildAlias, AppControlHost.INVENTORYBUILDINGSTATE, Operator.EQUAL, 2)
				.and(HostTasks.childCanRunAgentWhere).and(HostTasks.childManagedWhere)
				.and(HostTasks.childIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn))
				);
		wheres.add(where);
		// Same joins and power test as the pending task, but with code 302 and building state 2.
		INVENTORY_BUILDING_2 = new HostTask.HostTaskBuilder()
		.setCode(new Integer(302))
		.setResource(AppControlPluginResources.HOST_STATE_INVENTORY_BUILDING_IN_PROGRESS)
		.setDbConditionSelector(null)
		.addJoin(appControlJoin)
		.addJoin(HostQueryConverter.CHILD_HOST_JOIN)
		.addJoin(appControlChildJoin) // must come after CHILD_HOST_JOIN
		.setDbConditions(wheres)
		.setJavaCondition((Host host, TNSession session) -> {
			AppControlHost appControlHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
			// Identical to the pending predicate except that the inventory building state must
			// equal 2.
			return host.canRunAgent() && host.getStateCode() == 0 && 
						appControlHost.getInventoryBuildingState() == 2 &&
						host.getAgentStateCode() != 501 &&
						(!host.isVirtualAgent() ||
							((host.getCachedParentHost(session) == null || host.getCachedParentHost(session).getVirtualPowerState() == 2) &&
							 (host.getCachedParentHost(session) != null || host.getVirtualPowerState() == 2)));
		}).build();
		
		// RULESET UPDATE: OFFLINE
		wheres = new ArrayList<Where>();
		where = new Where(appControlAlias, AppControlHost.RULESET_UPDATE_MODE, Operator.NOT_EQUAL, 0)
			.and(HostTasks.canRunAgentWhere).and(HostTasks.managedWhere)
			.and(HostTasks.NOThostIsOnlineWhere.or(HostTasks.hostIsAgentlessAndVmNotPoweredOn))
			.or(new Where(appControlChildAlias, AppControlHost.RULESET_UPDATE_MODE, Operator.NOT_EQUAL, 0)
				.and(HostTasks.childCanRunAgentWhere).and(HostTasks.childManagedWhere)
				.and(HostTasks.NOTchildIsOnlineWhere.or(HostTasks.hostIsAgentlessAndVmNotPoweredOn))
				);
		wheres.add(where);
		// Code 303. The condition mirrors the inventory building offline case, but on
		// RULESET_UPDATE_MODE for both host and child.
		RULESET_UPDATE_OFFLINE = new HostTask.HostTaskBuilder()
		.setCode(new Integer(303))
		.setResource(AppControlPluginResources.HOST_STATE_RULESET_UPDATE_OFFLINE)
		.setDbConditionSelector(null)
		.addJoin(appControlJoin)
		.addJoin(HostQueryConverter.CHILD_HOST_JOIN)
		.addJoin(appControlChildJoin) // must come after CHILD_HOST_JOIN
		.setDbConditions(wheres)
		.setJavaCondition((Host host, TNSession session) -> {
			AppControlHost appControlHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
			// Same offline rule as inventory building: agent state 501, or a virtual agent whose
			// parent's (or, without a parent, its own) power state is not 2.
			return host.canRunAgent() && host.getStateCode() == 0 && 
						appControlHost.getRulesetUpdateMode() != 0 &&
						(host.getAgentStateCode() == 501 ||
							((host.isVirtualAgent()) &&
								((host.getCachedParentHost(session) != null && host.getCachedParentHost(session).getVirtualPowerState() != 2) ||
								 (host.getCachedParentHost(session) == null && host.getVirtualPowerState() != 2))));
		}).build();
		
		// RULESET UPDATE: PENDING
		wheres = new ArrayList<Where>();
		where = new Where(appControlAlias, AppControlHost.RULESET_UPDATE_MODE, Operator.EQUAL, 1)
			.and(HostTasks.canRunAgentWhere).and(HostTasks.managedWhere)
			.and(HostTasks.hostIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn))
			.or(new Where(appControlChildAlias, AppControlHost.RULESET_UPDATE_MODE, Operator.EQUAL, 1)
				.and(HostTasks.childCanRunAgentWhere).and(HostTasks.childManagedWhere)
				.and(HostTasks.childIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn))
				);
		wheres.add(where);
		// Code 304 for a ruleset update mode of 1, with online conditions on both the host and the
		// child branch.
		RULESET_UPDATE_1 = new HostTask.HostTaskBuilder()
		.setCode(new Integer(304))
		.setResource(AppControlPluginResources.HOST_STATE_RULESET_UPDATE_PENDING)
		.setDbConditionSelector(null)
		.addJoin(appControlJoin)
		.addJoin(HostQueryConverter.CHILD_HOST_JOIN)
		.addJoin(appControlChildJoin) // must come after CHILD_HOST_JOIN
		.setDbConditions(wheres)
		.setJavaCondition((Host host, TNSession session) -> {
			AppControlHost appControlHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
			// Requires ruleset mode 1 and the complement of the offline test, so a given host
			// lands in either this task or RULESET_UPDATE_OFFLINE, never both.
			return host.canRunAgent() && host.getStateCode() == 0 && 
						appControlHost.getRulesetUpdateMode() == 1 && 
						host.getAgentStateCode() != 501 &&
						(!host.isVirtualAgent() ||
							((host.getCachedParentHost(session) == null || host.getCachedParentHost(session).getVirtualPowerState() == 2) &&
							 (host.getCachedParentHost(session) != null || host.getVirtualPowerState() == 2)));
		}).build();
		
		// RULESET UPDATE: IN PROGRESS
		wheres = new ArrayList<Where>();
		where = new Where(appControlAlias, AppControlHost.RULESET_UPDATE_MODE, Operator.EQUAL, 2)
			.and(HostTasks.canRunAgentWhere).and(HostTasks.managedWhere)
			.and(HostTasks.hostIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn))
			.or(new Where(appControlChildAlias, AppControlHost.RULESET_UPDATE_MODE, Operator.EQUAL, 2)
				.and(HostTasks.childCanRunAgentWhere).and(HostTasks.childManagedWhere)
				.and(HostTasks.childIsOnlineWhere.and(HostTasks.NOThostIsAgentlessAndVmNotPoweredOn))
				);
		wheres.add(where);
		// Code 305 for a ruleset update mode of 2, otherwise built like the pending ruleset task.
		RULESET_UPDATE_2 = new HostTask.HostTaskBuilder()
		.setCode(new Integer(305))
		.setResource(AppControlPluginResources.HOST_STATE_RULESET_UPDATE_IN_PROGRESS)
		.setDbConditionSelector(null)
		.addJoin(appControlJoin)
		.addJoin(HostQueryConverter.CHILD_HOST_JOIN)
		.addJoin(appControlChildJoin) // must come after CHILD_HOST_JOIN
		.setDbConditions(wheres)
		.setJavaCondition((Host host, TNSession session) -> {
			AppControlHost appControlHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
			// Same as the pending ruleset predicate, with mode 2 instead of 1.
			return host.canRunAgent() && host.getStateCode() == 0 && 
						appControlHost.getRulesetUpdateMode() == 2 && 
						host.getAgentStateCode() != 501 &&
						(!host.isVirtualAgent() ||
							((host.getCachedParentHost(session) == null || host.getCachedParentHost(session).getVirtualPowerState() == 2) &&
							 (host.getCachedParentHost(session) != null || host.getVirtualPowerState() == 2)));
		}).build();
		
		// APPCONTROL_NO_TASK
		wheres = new ArrayList<Where>();
		where = new Where(Host.VIRTUALTYPE_COLUMN, Operator.EQUAL, 2)
			.or(new Where(Host.STATECODE_COLUMN, Operator.NOT_EQUAL, 0))
			.or(new Where(appControlAlias, Host.HOSTID_COLUMN, Operator.IS_NULL))
			.or(new Where(appControlAlias, AppControlHost.INVENTORYBUILDINGSTATE, Operator.EQUAL, 0)
				.and(new Where(appControlAlias, AppControlHost.RULESET_UPDATE_MODE, Operator.EQUAL, 0))
				)
			// following check the child app control object
			.and(new Where("j_child", Host.HOSTID_COLUMN, Operator.IS_NULL)
				.or(new Where("j_child", Host.VIRTUALTYPE_COLUMN, Operator.EQUAL, 2)
					.or(new Where("j_child", Host.STATECODE_COLUMN, Operator.NOT_EQUAL, 0))
					.or(new Where(appControlChildAlias, Host.HOSTID_COLUMN, Operator.IS_NULL))
					.or(new Where(appControlChildAlias, AppControlHost.INVENTORYBUILDINGSTATE, Operator.EQUAL, 0)
						.and(new Where(appControlChildAlias, AppControlHost.RULESET_UPDATE_MODE, Operator.EQUAL, 0))
						)
					)
				)
			;
		// The host side matches when its virtual type is 2, its state code is nonzero, it has no
		// app control row, or both the building state and the ruleset mode are 0. This is then
		// and-ed with a child side that matches when there is no child or the child passes the
		// same tests. Example: a host with both fields 0 and no child row matches.
		wheres.add(where);
		// Code 399 reuses the generic NO_TASK title resource, so this fallback displays like the
		// manager's own no-task entry.
		APPCONTROL_NO_TASK = new HostTask.HostTaskBuilder()
		.setCode(new Integer(399))
		.setResource(HostTasks.NO_TASK.getTitleResource())
		.setDbConditionSelector(null)
		.addJoin(appControlJoin)
		.addJoin(HostQueryConverter.CHILD_HOST_JOIN)
		.addJoin(appControlChildJoin) // must come after CHILD_HOST_JOIN
		.setDbConditions(wheres)
		.setJavaCondition((Host host, TNSession session) -> {
			// Never true, so a host gets this task only by way of the database conditions, never
			// by the in-memory check.
			return false;
		})
		.build();
	}

	/**
	 * hook up host tasks with the manager.
	 */
	public static void registerHostTasks() {
		// Registers all seven static instances with the HostTasks singleton; each call repeats
		// getInstance rather than caching it.
		HostTasks.getInstance().registerActiveHostObject(INVENTORY_BUILDING_OFFLINE);
		HostTasks.getInstance().registerActiveHostObject(INVENTORY_BUILDING_1);
		HostTasks.getInstance().registerActiveHostObject(INVENTORY_BUILDING_2);
		HostTasks.getInstance().registerActiveHostObject(RULESET_UPDATE_OFFLINE);
		HostTasks.getInstance().registerActiveHostObject(RULESET_UPDATE_1);
		HostTasks.getInstance().registerActiveHostObject(RULESET_UPDATE_2);
		HostTasks.getInstance().registerActiveHostObject(APPCONTROL_NO_TASK);
	}
	
	/**
	 * withdraw host tasks from the manager.
	 */
	public static void deregisterHostTasks() {
		// Withdraws the same seven static instances that registerHostTasks added. Because the
		// fields are static finals, the objects passed here are the ones that were registered.
		HostTasks.getInstance().deregisterActiveHostObject(INVENTORY_BUILDING_OFFLINE);
		HostTasks.getInstance().deregisterActiveHostObject(INVENTORY_BUILDING_1);
		HostTasks.getInstance().deregisterActiveHostObject(INVENTORY_BUILDING_2);
		HostTasks.getInstance().deregisterActiveHostObject(RULESET_UPDATE_OFFLINE);
		HostTasks.getInstance().deregisterActiveHostObject(RULESET_UPDATE_1);
		HostTasks.getInstance().deregisterActiveHostObject(RULESET_UPDATE_2);
		HostTasks.getInstance().deregisterActiveHostObject(APPCONTROL_NO_TASK);
	}
}
