/*
 * Static data access for the acinventorychanges table: typed wrappers over the generic persistence
 * peer, reviewed-flag updates, retention-based purging and grouped count queries for drift views.
 * The grouped queries attach a count to each returned record, which is read back with
 * getWithCount; getHostGroupTree then walks host group parents upward to build a tree under a
 * synthetic root. checkForPendingHostGroupChanges finds hosts with a pending target group and, for
 * each host, takes a lock, opens its own transaction and calls applyHostGroupChange, which
 * rewrites the group on that host's changes and clears the pending value.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.settings.EventRetentionSettings;
import com.dranotix.manager.core.util.AbstractPurgeCallback;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.util.PurgeUtilities;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingEditable;
import com.pelsavio.ds.appcontrol.rest.object.drift.DriftHostGroup;
import com.pelsavio.ds.platform.objects.ICheckShutdown;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.manager.core.cloud.api.impl.CloudProvider;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppControlInventoryChangePeer extends PersistentPeer
{

	public static AppControlInventoryChange retrieveByPK(Long val, ITNSession s) throws SQLException
	{
		return (AppControlInventoryChange) PersistentPeer.retrieveByPK(new AppControlInventoryChange(), val, s);
	}

	public static List<AppControlInventoryChange> doSelect(Where where, ITNSession s) throws SQLException
	{
		return AppControlInventoryChangePeer.doSelect(where.criteria(), s);
	}

	public static List<AppControlInventoryChange> doSelect(Criteria criteria, ITNSession s) throws SQLException
	{
		return PersistentPeer.doSelect(AppControlInventoryChange.class, criteria, s);
	}

	public static List<AppControlInventoryChange> doSelectForUpdate(Criteria criteria, ITNSession s) throws SQLException
	{
		return PersistentPeer.doSelectForUpdate(AppControlInventoryChange.class, criteria, false, s);
	}

	public static int doCount(Where where, ITNSession s) throws SQLException
	{
		return AppControlInventoryChangePeer.doCount(where.criteria(), s);
	}

	public static int doCount(Criteria criteria, ITNSession s) throws SQLException
	{
		return PersistentPeer.doCount(AppControlInventoryChange.class, criteria, s);
	}

	public static void doUpdate(Values vals, Where where, ITNSession s) throws SQLException
	{
		PersistentPeer.doUpdate("acinventorychanges", vals, where, s);
	}

	public static void doDelete(Where where, TNSession s) throws SQLException
	{
		PersistentPeer.doDelete("acinventorychanges", where, s);
	}

	/**
	 * Clears the reviewed flag on every row matched by where; the int comes from the inherited
	 * four-argument doUpdate, not from the void overload above.
	 */
	public static int setUnreviewed(Where where, ITNSession s) throws SQLException
	{
		Values vals = new Values();
		vals.add(AppControlInventoryChange.REVIEWED, Boolean.FALSE);
		return doUpdate("acinventorychanges", vals, where, s);
	}

	public static int setReviewed(Where where, Boolean isReviewed, ITNSession s) throws SQLException
	{
		Values vals = new Values();
		vals.add(AppControlInventoryChange.REVIEWED, isReviewed);
		return doUpdate("acinventorychanges", vals, where, s);
	}

	/**
	 * The session is cast to TNSession, so any other IDBSession implementation fails with
	 * ClassCastException; the result is in minutes, taken from the event retention settings for
	 * the app control deletion setting.
	 */
	public static int getRetentionPeriod(IDBSession s)
	{
		return EventRetentionSettings.getMaxEventRetentionInMin(AppControlSettingEditable.automaticallyDeleteAppControlEventsOlderThanMinutes, ( TNSession ) s);
	}

	/**
	 * Automated purge for the AppControlInventoryChange table.
	 * @throws SQLException 
	 */
	public static void purge(TNSession s, int numberPerRun, ICheckShutdown cb) throws SQLException
	{
		int retentionPeriod = getRetentionPeriod(s);

		// Batching, the age cutoff and shutdown checks are left to PurgeUtilities; the callback
		// only supplies counting against this table through this peer.
		PurgeUtilities.doPurge(AppControlInventoryChange.getSchemaTableStatic(), retentionPeriod, numberPerRun, s, cb, new AbstractPurgeCallback<TNSession>(AppControlInventoryChange.class)
		{
			@Override
			public int doCount(Criteria where, TNSession ss) throws SQLException
			{
				return AppControlInventoryChangePeer.doCount(where, ss);
			}
		});
	}

	public static List<AppControlInventoryChange> countByHourbucket(Where where, ITNSession s) throws SQLException
	{
		// Groups by hour bucket, so each returned record holds one bucket value and its row count,
		// sorted on the bucket.
		Criteria criteria = where.criteria().addPropertyToPopulate(AppControlInventoryChange.HOURBUCKET).withCount(AppControlInventoryChange.HOURBUCKET).orderBy(AppControlInventoryChange.HOURBUCKET, true);
		return doSelect(criteria, s);
	}

	public static DriftHostGroup getHostGroupTree(TNSession s, Where where) throws SQLException
	{
		// One record per distinct HostGroupID among matching changes, possibly including a null
		// group, each carrying its row count.
		Criteria criteria = where.criteria().addPropertyToPopulate("HostGroupID").withCount("acinventorychanges", "HostGroupID");
		List<AppControlInventoryChange> groupedHostGroupList = doSelect(criteria, s);
		Map<Integer /*host group id*/, Long /*count*/> hostGroupDriftCount = new HashMap<>();
		for (AppControlInventoryChange record : groupedHostGroupList)
		{
			long count = record.getWithCount();
			if (count > 0L)
			{
				hostGroupDriftCount.put(record.getHostGroupID(), record.getWithCount());
			}
		}

		// The root has id 0 but is stored under the null key, so groups whose parent id is null
		// attach to it, and changes with no host group add their count straight to the root.
		DriftHostGroup rootGroup = new DriftHostGroup(0);
		rootGroup.setType("root");
		Map<Integer, DriftHostGroup> driftHostGroups = new HashMap<>();
		driftHostGroups.put(null, rootGroup); // root 'host group' - parent of host groups whose parent id is null
		Set<Integer> groupsDriftCounted = new HashSet<>();
		Set<Integer> groupsAddedToParent = new HashSet<>();

		Set<Integer> currentHostGroups = new HashSet<>();
		currentHostGroups.addAll(hostGroupDriftCount.keySet());

		// handle host group id of null for this map and for sql query
		if (currentHostGroups.contains(null))
		{
			currentHostGroups.remove(null);
			rootGroup.addToCount(hostGroupDriftCount.get(null));
		}

		// Each pass handles one level upward: count the current groups, load their rows, attach
		// each to its parent, then make the parents the next level. Example: counts {7:4}, group 7
		// under 3, group 3 with no parent; pass one gives node 7 a count of 4, creates node 3 and
		// adds 7 to it; pass two loads 3 and adds it under the root; the next set is empty, so the
		// loop stops.
		while (!currentHostGroups.isEmpty())
		{
			// set or increment drift count for each host group
			for (Integer hostGroupID : currentHostGroups)
			{
				if (!groupsDriftCounted.contains(hostGroupID))
				{
					// A node may already exist because it was created earlier as a parent; reusing
					// it keeps the children already attached to it.
					if (!driftHostGroups.containsKey(hostGroupID))
					{
						driftHostGroups.put(hostGroupID, new DriftHostGroup(hostGroupID));
					}
					DriftHostGroup currentGroup = driftHostGroups.get(hostGroupID);
					currentGroup.addToCount(hostGroupDriftCount.get(hostGroupID));
					groupsDriftCounted.add(hostGroupID);
				}
			}

			criteria = ( new Where("HostGroupID", Where.IN, Types.Type.INTEGER, currentHostGroups.toArray())).criteria().addPropertiesToPopulate(new String[] { "HostGroupID", "ParentHostGroupID", "CloudType", "Name" });

			List<HostGroup> hostGroups = HostGroupPeer.doSelect(criteria, s);

			// now do parent-child assignment
			Set<Integer> parentHostGroups = new HashSet<>();

			for (HostGroup hostGroup : hostGroups)
			{
				Integer hostGroupID = hostGroup.getHostGroupID();
				Integer parentID = hostGroup.getParentHostGroupID();
				if (!groupsAddedToParent.contains(hostGroupID))
				{
					// The parent node is created here if unknown, so the child can attach before
					// the parent's own row is loaded in the next pass.
					if (!driftHostGroups.containsKey(parentID))
					{
						driftHostGroups.put(parentID, new DriftHostGroup(parentID));
					}
					driftHostGroups.get(parentID).addChild(driftHostGroups.get(hostGroupID));

					groupsAddedToParent.add(hostGroupID);
				}

				parentHostGroups.add(parentID);
				DriftHostGroup hg = driftHostGroups.get(hostGroupID);
				hg.setName(hostGroup.getName());
				// The type label is the lower-cased provider name when the cloud type code maps to
				// a provider, otherwise custom.
				CloudProvider cloudProvider = CloudProvider.forProviderCode(hostGroup.getCloudType());
				if (cloudProvider != null)
				{
					hg.setType(cloudProvider.toString().toLowerCase());
				}
				else
				{
					hg.setType("custom");
				}
			}
			// Null parents are dropped because the root already stands for them and they have no
			// host group row to load.
			currentHostGroups = parentHostGroups;
			currentHostGroups.remove(null);
		}

		return rootGroup;
	}

	// returns list of AppControlInventoryChange with sha256 and count populated
	public static List<AppControlInventoryChange> groupByApplication(ITNSession s, Where where, int limit, int offset) throws SQLException
	{
		// First query: one row per SHA256 with its count, sorted by count then hash, and cut to
		// the requested page by paginate.
		Criteria criteria = paginate(where.criteria().addPropertiesToPopulate(new SchemaColumn[] { AppControlInventoryChange.SHA256 }).withCount(AppControlInventoryChange.SHA256).orderBy("COUNT", Types.Type.BIGINT, false).orderBy(AppControlInventoryChange.SHA256, false), limit, offset);

		List<AppControlInventoryChange> changesBySha = doSelect(criteria, s);

		String[] shas = new String[changesBySha.size()];
		for (int i = 0; i < shas.length; ++i)
		{
			shas[i] = changesBySha.get(i).getSha256();
		}

		// now get representative file names for each group
		where = where.and(AppControlInventoryChange.SHA256.in(shas));
		// Second query keeps the caller's filter, limited to the page's hashes, and returns hash
		// and file name with a count of HostID, giving file names to show for each hash; rows are
		// ordered by that count, not by the page order.
		criteria = where.criteria().addPropertiesToPopulate(new SchemaColumn[] { AppControlInventoryChange.SHA256, AppControlInventoryChange.FILENAME }).withCount("acinventorychanges", "HostID").orderBy("COUNT", Types.Type.BIGINT, false);

		return doSelect(criteria, s);
	}

	public static List<AppControlInventoryChange> groupByHost(ITNSession s, Where where, int limit, int offset) throws SQLException
	{
		// One row per HostID among matching changes with its row count, sorted by count, then
		// paginated.
		Criteria criteria = where.criteria().addPropertiesToPopulate(new String[] { "HostID" }).withCount("acinventorychanges", "HostID").orderBy("COUNT", Types.Type.BIGINT, false);
		criteria = paginate(criteria, limit, offset);
		return doSelect(criteria, s);
	}

	/**
	 * Applies LIMIT and OFFSET and caps the rows fetched at 5000; a non-positive limit becomes 5.
	 * Example: limit 10, offset 20 gives LIMIT 10 OFFSET 20 and max rows 30; offset 4995 with
	 * limit 10 gives max rows 5000.
	 */
	public static Criteria paginate(Criteria criteria, int limit, int offset)
	{
		final int MAXROWS = 5000;

		if (limit <= 0)
		{
			limit = 5;
		}

		// pagination: LIMIT, OFFSET, & MAXROWS
		criteria.setLimitAndOffset(limit, offset);
		criteria.setMaxRows(Math.min(offset + limit, MAXROWS));
		return criteria;
	}

	/**
	 * The hosts with a pending target are read on a short connection that is closed before any
	 * lock is taken; each host is then handled under MOVE_HOST_GROUP_LOCK keyed by its host id, in
	 * a secondary transaction committed per host, so one host's failure does not roll back
	 * another's move.
	 */
	public static void checkForPendingHostGroupChanges(ILimitedContext dba) throws Exception {
         List<AppControlHost> list = null;
         try (						TNConnection c = dba.beginConnection()) {
             list = AppControlHostPeer.doSelect(AppControlHost.MOVETOHOSTGROUP.isNotNull().criteria().addPropertiesToPopulate(new SchemaColumn[]{AppControlHost.HOSTID, AppControlHost.MOVETOHOSTGROUP}), c);
         }
         for (AppControlHost host : list) {
            Locks.withLockNoExceptions(AppControlPluginConstants.MOVE_HOST_GROUP_LOCK, host.getHostID(), dba, "Moving host group for app control host", () -> {
                try {
                    try (						 TNTransaction t = dba.beginTransaction(Context.suggestSecondaryConnectionName(), false)) {
                        AppControlInventoryChangePeer.applyHostGroupChange(t, host.getHostID());
                        dba.commit(t);
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            });
         }
      }

	/**
	 * The pending target is read again in the caller's session rather than taken from the earlier
	 * scan, so the value applied is the one current at this point.
	 */
	public static void applyHostGroupChange(ITNSession s, Integer hostId) throws SQLException {
		List<AppControlHost> host = AppControlHostPeer.doSelect(AppControlHost.HOSTID.eq(hostId).criteria().addPropertiesToPopulate(new SchemaColumn[]{
                AppControlHost.HOSTID, AppControlHost.MOVETOHOSTGROUP }), s);
		if (!host.isEmpty()) {
            Integer hostGroupId = host.get(0).getMoveToHostGroup();
            if (hostGroupId != null) {
                // A target of -1 means no group, stored as a null HostGroupID on all of this
                // host's inventory changes.
                doUpdate(new Values().add("HostGroupID", Types.Type.INTEGER, hostGroupId == -1 ? null: hostGroupId), AppControlInventoryChange.HOSTID.eq(hostId), s);
                // The pending value is cleared only while it still equals the target just applied,
                // so a different target written meanwhile stays pending for a later run.
                AppControlHostPeer.doUpdate(new Values().add(AppControlHost.MOVETOHOSTGROUP, null), AppControlHost.MOVETOHOSTGROUP.eq(hostGroupId).and(AppControlHost.HOSTID.eq(hostId)), s);
            }
        }
	}

	// rethrows a checked exception from a lambda without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable is thrown as is; the
		// RuntimeException return type lets callers write throw rethrow(x) so the compiler sees
		// the branch end.
		throw (T) thrown;
	}

}
