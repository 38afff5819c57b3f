/*
 * Serves the REST operations for manager nodes: listing a page of nodes, describing one, changing
 * a few editable fields, and deleting one. Each public method first calls authorize with a right
 * (system-information view for reads, node management for writes), then opens a T0 connection in
 * try-with-resources. Reads load persistence ManagerNode rows through ManagerNodePeer and pass
 * each through convert, which builds the nested REST ManagerNode. Writes go through command
 * objects, and modify reloads the row after saving so its response shows what was stored.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.ManagerNodeDeleteCommand;
import com.dranotix.manager.core.command.ManagerNodeSaveCommand;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.api.IManagerNodeAPI;
import com.pelsavio.ds.platform.rest.object.managernodes.DescribeManagerNodeResponse;
import com.pelsavio.ds.platform.rest.object.managernodes.ListManagerNodesResponse;
import com.pelsavio.ds.platform.rest.object.managernodes.ModifyManagerNodeRequest;
import com.pelsavio.ds.platform.rest.object.managernodes.ModifyManagerNodeResponse;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

/**
 * authorize, cappedPagingCriteria and the single-argument convert overloads are not declared here
 * and come from the inherited API base.
 */
public class ManagerNodeAPI extends AuthorizedAPI implements IManagerNodeAPI {

	@Override
	public ListManagerNodesResponse listManagerNodes(String sessionID, Integer id, String op, Integer maxItems)
			throws Exception {
		UserContext context = authorize(sessionID, Rights.Right.SYSTEM_INFORMATION_VIEW,
				AbstractVisibilityTester.T0_VISIBILITY_TESTER);
		// The criteria are keyed on the node ID column and built from the caller's op, id and
		// maxItems by the inherited paging helper; the query below applies no other filter.
		Criteria criteria = cappedPagingCriteria(ManagerNode.MANAGERNODEID, op, id, maxItems, context);
		try (T0Connection connection = context.beginT0Connection()) {
			// The streamed rows are mapped and collected inside the try block, so every row is
			// read before the connection is closed.
			return new ListManagerNodesResponse().withManagerNodes(ManagerNodePeer.doStream(criteria, connection)
					.map(managerNode -> convert(managerNode, context)).collect(Collectors.toList()));
		}
	}

	/**
	 * Looks up a single node by primary key under the same view right used for listing.
	 */
	@Override
	public DescribeManagerNodeResponse describeManagerNode(String sessionID, int managerNodeID) throws Exception {
		UserContext context = authorize(sessionID, Rights.Right.SYSTEM_INFORMATION_VIEW,
				AbstractVisibilityTester.T0_VISIBILITY_TESTER);
		try (T0Connection connection = context.beginT0Connection()) {
			ManagerNode managerNode = get(managerNodeID, connection);
			return new DescribeManagerNodeResponse().withManagerNode(convert(managerNode, context));
		}
	}

	@Override
	public ModifyManagerNodeResponse modifyManagerNode(String sessionID, int managerNodeID,
			ModifyManagerNodeRequest request) throws Exception {
		UserContext context = authorize(sessionID, Rights.Right.MANAGE_NODES,
				AbstractVisibilityTester.T0_VISIBILITY_TESTER);
		// Checked before any database work: a missing body, or a body without a managerNode, gives
		// a 400.
		if (request == null || request.getManagerNode() == null) {
			throw new BadRequestException();
		}
		ManagerNode instance = null;
		// The row is loaded on a short-lived connection that is closed before saving; save opens
		// its own connection afterwards for the reload.
		try (T0Connection connection = context.beginT0Connection()) {
			instance = get(managerNodeID, connection);
		}
		return new ModifyManagerNodeResponse().withManagerNode(save(instance, request.getManagerNode(), context));
	}

	@Override
	public void deleteManagerNode(String sessionID, int managerNodeID) throws Exception {
		UserContext context = authorize(sessionID, Rights.Right.MANAGE_NODES,
				AbstractVisibilityTester.T0_VISIBILITY_TESTER);
		// Deletion runs as a command under the caller's context. A node that is not found,
		// reported either as NotFoundException or as ObjectNotFoundSQLException, is ignored, so
		// deleting an absent node still returns normally.
		try {
			new ManagerNodeDeleteCommand(managerNodeID, context).execute();
		} catch (NotFoundException | ObjectNotFoundSQLException ex) {
		}
	}

	/**
	 * A T0Connection is passed here in its role as a T0Session.
	 */
	private ManagerNode get(int managerNodeID, T0Session session) throws SQLException {
		return ManagerNodePeer.retrieveByPK(managerNodeID, session);
	}

	/**
	 * Applies a partial update: name, description and performance profile ID are each copied only
	 * when non-null, so an omitted field keeps its stored value. The request's name is written to
	 * the hostname column. After the save command runs, the row is read again by its ID and
	 * converted, so the response reflects the stored state rather than the in-memory object.
	 */
	private com.pelsavio.ds.platform.rest.object.managernodes.ManagerNode save(ManagerNode instance,
			com.pelsavio.ds.platform.rest.object.managernodes.ManagerNode update, Context context) throws Exception {
		if (update.getName() != null) {
			instance.setManagerHostname(update.getName());
		}
		if (update.getDescription() != null) {
			instance.setDescription(update.getDescription());
		}
		if (update.getPerformanceProfileID() != null) {
			instance.setPerformanceProfileID(update.getPerformanceProfileID());
		}
		new ManagerNodeSaveCommand(instance, context).execute();
		try (T0Connection connection = context.beginT0Connection()) {
			return convert(get(instance.getManagerNodeID().intValue(), connection), context);
		}
	}

	private com.pelsavio.ds.platform.rest.object.managernodes.ManagerNode convert(ManagerNode managerNode,
			Context context) {
		// Online is the negation of isOffline. assignTenants is set only in a multi-tenant
		// deployment, to the inverse of assignNoTenants, and is otherwise null. Excluded and
		// included jobs are stored as comma-separated text and split on commas, e.g. "a,b" gives
		// ["a","b"]; an empty string gives a one-element array holding an empty string. Memory
		// used is taken from getTotalMemory, and percent free is boxed as a Float.
		return new com.pelsavio.ds.platform.rest.object.managernodes.ManagerNode()
				.withID(managerNode.getManagerNodeID()).withGUID(managerNode.getManagerNodeGUID())
				.withSSLThumbprint(convert(managerNode.getSSLThumbprint())).withDefault(managerNode.getIsDefault())
				.withPerformanceProfileID(managerNode.getPerformanceProfileID())
				.withName(convert(managerNode.getName())).withDescription(convert(managerNode.getDescription()))
				.withVersion(convert(managerNode.getVersion()))
				.withOnlineHelpVersion(convert(managerNode.getOnlineHelpVersion()))
				.withLocation(new com.pelsavio.ds.platform.rest.object.managernodes.ManagerNode.Location()
						.withAlternateURL(convert(managerNode.getAlternateURL()))
						.withHeartbeatPort(managerNode.getHeartbeatPortAsInteger())
						.withLastIPUsed(convert(managerNode.getLastIPUsed()))
						.withManagerPort(managerNode.getManagerPortAsInteger())
						.withHostname(convert(managerNode.getManagerHostname())))
				.withTimestamps(new com.pelsavio.ds.platform.rest.object.managernodes.ManagerNode.Timestamps()
						.withCreated(convert(managerNode.getCreateDate()))
						.withLastActivity(convert(managerNode.getLastActivityDate()))
						.withShutdown(convert(managerNode.getShutdownDate()))
						.withShutdownBy(managerNode.getShutdownNodeID())
						.withStarted(convert(managerNode.getStartupDate())))
				.withSystemInformation(new com.pelsavio.ds.platform.rest.object.managernodes.ManagerNode.SystemInformation()
						.withDatabaseTimeSkew(managerNode.getDatabaseTimeSkew())
						.withDisks(new com.pelsavio.ds.platform.rest.object.managernodes.ManagerNode.SystemInformation.Disk()
								.withDevice(convert(managerNode.getFreeDiskOn())).withFree(managerNode.getFreeDisk())
								.withPercentFree(Float.valueOf(managerNode.getAvailableDiskSpacePercent())))
						.withInstallDirectory(convert(managerNode.getInstallDirectory()))
						.withJavaVersion(convert(managerNode.getJavaVersion()))
						.withMemory(new com.pelsavio.ds.platform.rest.object.managernodes.ManagerNode.SystemInformation.Memory()
								.withFree(managerNode.getFreeMemory()).withMax(managerNode.getMaxMemory())
								.withUsed(managerNode.getTotalMemory()))
						.withPlatform(convert(managerNode.getPlatform()))
						.withProcessors(managerNode.getProcessors())
						.withSystemArchitecture(convert(managerNode.getSystemArchitecture())))
				.withStatus(new com.pelsavio.ds.platform.rest.object.managernodes.ManagerNode.Status()
						.withOnline(!managerNode.isOffline())
						.withDatabaseQueryBenchmark(managerNode.getDatabaseQueryBenchmark())
						.withGRIDConnectionAlert(managerNode.getFailedToContactGRID())
						.withHeartbeatServiceAlert(managerNode.getHeartbeatServletAlert())
						.withRequiresRestart(managerNode.getRequiresRestart()))
				.withJobs(new com.pelsavio.ds.platform.rest.object.managernodes.ManagerNode.Jobs()
						.withAssignTenants(ManagerGlobals.isMultiTenant(context)
								? Boolean.valueOf(!managerNode.getAssignNoTenants()) : null)
						.withExclude(managerNode.getExcludedJobs().split(","))
						.withInclude(managerNode.getIncludedJobs().split(",")));
	}
}
