/*
 * Static data-access helpers for host-to-payload-filter bridge rows. Each one hands the
 * HostPayloadFilter2 class or its TABLE_NAME constant to the generic PersistentPeer operation.
 * getPayloadFilter2Ids selects with a Where and keeps only each row's PayloadFilter2ID.
 * doCountPerHost adds a per-host count to the caller's criteria before selecting.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

public class HostPayloadFilter2Peer extends PersistentPeer {
	/**
	 * The key is a Long here because the table's own ID column is a BIGINT.
	 */
	public static HostPayloadFilter2 retrieveByPK(Long primaryKeyID, TNSession session) throws SQLException {
		return (HostPayloadFilter2) PersistentPeer.retrieveByPK(new HostPayloadFilter2(), primaryKeyID, session);
	}

	public static List<HostPayloadFilter2> doSelect(Criteria criteria, TNSession session) throws SQLException {
		return PersistentPeer.doSelect(HostPayloadFilter2.class, criteria, session);
	}

	public static int doCount(Criteria criteria, TNSession session) throws SQLException {
		return PersistentPeer.doCount(HostPayloadFilter2.class, criteria, session);
	}

	/**
	 * Updates and deletes use HostPayloadFilter2.TABLE_NAME, so renaming the table in the schema
	 * also changes these targets.
	 */
	public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
		PersistentPeer.doUpdate(HostPayloadFilter2.TABLE_NAME, values, where, session);
	}

	public static void doDelete(Where where, TNSession session) throws SQLException {
		PersistentPeer.doDelete(HostPayloadFilter2.TABLE_NAME, where, session);
	}

	public static List<HostPayloadFilter2> doCountPerHost(Criteria criteria, TNSession session) throws SQLException {
		// Edits the caller's Criteria in place, populating only HostID and adding a count on the
		// bridge table's HostID column.
		criteria.addPropertiesToPopulate(new String[] { HostPayloadFilter2.HOSTID }).withCount(HostPayloadFilter2.TABLE_NAME,
				HostPayloadFilter2.HOSTID);

		return doSelect(criteria, session);
	}

	public static List<Integer> getPayloadFilter2Ids(Where where, TNSession session) throws SQLException {
		Criteria crit = new Criteria(where);
		List<HostPayloadFilter2> recordset = doSelect(crit, session);
		// One entry per selected row, in result order; several hosts linked to the same filter
		// give repeated IDs, and no matching rows give an empty list.
		List<Integer> hostPayloadFilterIDs = recordset.stream()
				.map(filter -> filter.getPayloadFilter2ID())
				.collect(Collectors.toList());
		return hostPayloadFilterIDs;
	}
}
