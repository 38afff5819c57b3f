/*
 * Static helpers for the host-interface stateful-filter link table. Reads pass
 * HostInterfaceStatefulFilter.class to PersistentPeer, while update and delete pass TABLE_NAME
 * along with the caller's Values and Where.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class HostInterfaceStatefulFilterPeer extends PersistentPeer
{
	public static HostInterfaceStatefulFilter retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException
	{
		// A new empty entity goes into the shared lookup, and the returned object is cast to
		// HostInterfaceStatefulFilter.
		return (HostInterfaceStatefulFilter)PersistentPeer.retrieveByPK(new HostInterfaceStatefulFilter(), primaryKeyID, session);
	}

	public static List<HostInterfaceStatefulFilter> doSelect(Criteria criteria, TNSession session) throws SQLException
	{
		return PersistentPeer.doSelect(HostInterfaceStatefulFilter.class, criteria, session);
	}

	public static int doCount(Criteria criteria, TNSession session) throws SQLException
	{
		return PersistentPeer.doCount(HostInterfaceStatefulFilter.class, criteria, session);
	}

	public static void doUpdate(Values values, Where where, TNSession session) throws SQLException
	{
		// Updates every row that the Where selects. Calling HostInterfaceStatefulFilter.validate
		// first is left to the caller.
		PersistentPeer.doUpdate(com.pelsavio.ds.network.db.HostInterfaceStatefulFilter.TABLE_NAME, values, where, session);
	}

	public static void doDelete(Where where, TNSession session) throws SQLException
	{
		PersistentPeer.doDelete(com.pelsavio.ds.network.db.HostInterfaceStatefulFilter.TABLE_NAME, where, session);
	}

}
