/*
 * Counts hosts in several application-control states and turns each nonzero count into a localized
 * status message. getStatus calls getResult once, which runs four separate counts on the session
 * and fills a Result holder. getStatus then maps each count to a singular message key when it is
 * 1, to a plural key carrying the count when it is above 1, and to nothing when it is 0. Three
 * counts join app-control host rows to the hosts table and apply the same agent filters, while the
 * host-group move count reads the app-control host table alone.
 */
package com.pelsavio.ds.appcontrol;

import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.HostJobScheduler;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlHostPeer;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractStatusProvider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AppControlStatusProvider extends AbstractStatusProvider {

	public List<Resource> getStatus(TNSession con) throws SQLException {
		List<Resource> resources = new ArrayList<Resource>();
		Result r = getResult(con);

		// Example: 3 pending hosts give the plural key with argument 3, and 1 gives the singular
		// key with no arguments. The checks run in a fixed order, so the list reads pending,
		// building, move, ruleset, and an all-zero Result yields an empty list.
		if (r.inventoryPending > 1) {
			resources.add(new Resource(AppControlPluginConstants.NAMESPACE,
					"all.status.inventoryPending.plural", new Object[] { r.inventoryPending }));
		} else if (r.inventoryPending > 0) {
			resources.add(new Resource(AppControlPluginConstants.NAMESPACE,
					"all.status.inventoryPending"));
		}
		if (r.inventoryBuilding> 1) {
			resources.add(new Resource(AppControlPluginConstants.NAMESPACE,
					"all.status.inventoryBuilding.plural", new Object[] { r.inventoryBuilding }));
		} else if (r.inventoryBuilding > 0) {
			resources.add(new Resource(AppControlPluginConstants.NAMESPACE,
					"all.status.inventoryBuilding"));
		}
		if (r.hostGroupMovePending > 1) {
			resources.add(new Resource(AppControlPluginConstants.NAMESPACE,
					"all.status.hostGroupMovePending.plural", new Object[] { r.hostGroupMovePending }));
		} else if (r.hostGroupMovePending > 0) {
			resources.add(new Resource(AppControlPluginConstants.NAMESPACE,
					"all.status.hostGroupMovePending"));
		}
		if (r.rulesetUpdate > 1) {
			resources.add(new Resource(AppControlPluginConstants.NAMESPACE,
					"all.status.rulesetUpdate.plural", new Object[] { r.rulesetUpdate }));
		} else if (r.rulesetUpdate > 0) {
			resources.add(new Resource(AppControlPluginConstants.NAMESPACE,
					"all.status.rulesetUpdate"));
		}

		return resources;
	}

	/**
	 * Each braced block builds its own Criteria, so no filter carries over from one count to the
	 * next.
	 */
	private static Result getResult(TNSession con) throws SQLException {
		Result r = new Result();

		{
			Criteria inventoryBuildingStatusQuery = new Criteria();
			// Links each app-control host row to its hosts row through the host foreign key
			// column's unique key name and HostID, so the hosts-table filters below can apply; the
			// same three setup lines repeat in each joined count.
			inventoryBuildingStatusQuery.join(Joins.INNER, AppControlHost.class, DatabaseManager.getHostForeignKeyColumn().uniqueKey().getName(), "hosts", "HostID"); // join Hosts
			// Hosts whose AgentStateCode is 501 are left out of the count.
			inventoryBuildingStatusQuery.where("hosts", "AgentStateCode", Where.NOT_EQUAL, Types.INTEGER, (Integer) 501);
			inventoryBuildingStatusQuery
			.where(Where.AND, HostJobScheduler.getWhereNotVirtualAgentOrVirtualAgentAndVMPoweredOn());
			// Only rows in inventory building state 2 count here; the pending block uses state 1,
			// so no row is counted by both.
			inventoryBuildingStatusQuery.where(Where.AND, AppControlHost.INVENTORYBUILDINGSTATE.eq(2));
			r.inventoryBuilding = HostPeer.doCountWithHidden(inventoryBuildingStatusQuery, con);
		}

		{
			Criteria inventoryPendingStatusQuery = new Criteria();
			inventoryPendingStatusQuery.join(Joins.INNER, AppControlHost.class, DatabaseManager.getHostForeignKeyColumn().uniqueKey().getName(), "hosts", "HostID"); // join Hosts
			inventoryPendingStatusQuery.where("hosts", "AgentStateCode", Where.NOT_EQUAL, Types.INTEGER, (Integer) 501);
			inventoryPendingStatusQuery.where(Where.AND, HostJobScheduler.getWhereNotVirtualAgentOrVirtualAgentAndVMPoweredOn());
			inventoryPendingStatusQuery.where(Where.AND, AppControlHost.INVENTORYBUILDINGSTATE.eq(1));
			r.inventoryPending = HostPeer.doCountWithHidden(inventoryPendingStatusQuery, con); //in pending state
		}

		{
			// This count has no join and no agent filters: any app-control host row with a
			// non-null target host group counts, whatever its agent state.
			r.hostGroupMovePending = AppControlHostPeer.doCount(AppControlHost.MOVETOHOSTGROUP.isNotNull(), con);
		}

		{
			Criteria rulesetUpdateStatusQuery = new Criteria();
			rulesetUpdateStatusQuery.join(Joins.INNER, AppControlHost.class, DatabaseManager.getHostForeignKeyColumn().uniqueKey().getName(), "hosts", "HostID"); // join Hosts
			rulesetUpdateStatusQuery.where("hosts", "AgentStateCode", Where.NOT_EQUAL, Types.INTEGER, (Integer) 501);
			rulesetUpdateStatusQuery
			.where(Where.AND, HostJobScheduler.getWhereNotVirtualAgentOrVirtualAgentAndVMPoweredOn());
			// Hosts with ruleset update mode 2 are the ones counted here.
			rulesetUpdateStatusQuery.where(Where.AND, AppControlHost.RULESET_UPDATE_MODE.eq(2));
			r.rulesetUpdate = HostPeer.doCountWithHidden(rulesetUpdateStatusQuery, con); 
		}

		return r;
	}

	/**
	 * Plain holder filled by getResult; each count starts at 0 and is overwritten by its query
	 * block.
	 */
	static class Result {
		int inventoryBuilding = 0;
		int inventoryPending = 0;
		int hostGroupMovePending = 0;
		int rulesetUpdate = 0;
	}
	
}
