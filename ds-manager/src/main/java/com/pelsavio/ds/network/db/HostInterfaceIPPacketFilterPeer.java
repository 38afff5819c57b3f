/*
 * Static access helpers for the host-interface-IP packet-filter link table. Each one hands either
 * the entity class or TABLE_NAME to the shared PersistentPeer routines. Reads return
 * HostInterfaceIPPacketFilter objects, while updates and deletes act on whatever rows the caller's
 * Where selects.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class HostInterfaceIPPacketFilterPeer extends PersistentPeer
{
	public static com.pelsavio.ds.network.db.HostInterfaceIPPacketFilter retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException
	{
		// A fresh instance is passed into the shared lookup, and the result comes back as a
		// general persistent object that is cast to this entity type.
		return (com.pelsavio.ds.network.db.HostInterfaceIPPacketFilter)PersistentPeer.retrieveByPK(new com.pelsavio.ds.network.db.HostInterfaceIPPacketFilter(), primaryKeyID, session);
	}

	public static List<HostInterfaceIPPacketFilter> doSelect(Criteria criteria, TNSession session) throws SQLException
	{
		return PersistentPeer.doSelect(com.pelsavio.ds.network.db.HostInterfaceIPPacketFilter.class, criteria, session);
	}

	public static int doCount(Criteria criteria, TNSession session) throws SQLException
	{
		return PersistentPeer.doCount(com.pelsavio.ds.network.db.HostInterfaceIPPacketFilter.class, criteria, session);
	}

    public static List<HostInterfaceIPPacketFilter> doCountPerHostInterfaceIp(Criteria criteria, TNSession session) throws SQLException
    {
        // Changes the caller's Criteria in place: it adds HostInterfaceIPID as the property to
        // populate and attaches a count on that column of this table. Reusing the same Criteria
        // afterwards keeps these additions. Results arrive as entity objects rather than the plain
        // int that doCount returns.
        criteria.addPropertiesToPopulate(new String[] { HostInterfaceIPPacketFilter.HOSTINTERFACEIPID }).withCount(HostInterfaceIPPacketFilter.TABLE_NAME, HostInterfaceIPPacketFilter.HOSTINTERFACEIPID);
        return PersistentPeer.doSelect(HostInterfaceIPPacketFilter.class, criteria, session);
    }

	public static void doUpdate(Values values, Where where, TNSession session) throws SQLException
	{
		PersistentPeer.doUpdate(com.pelsavio.ds.network.db.HostInterfaceIPPacketFilter.TABLE_NAME, values, where, session);
	}

	public static void doDelete(Where where, TNSession session) throws SQLException
	{
		PersistentPeer.doDelete(com.pelsavio.ds.network.db.HostInterfaceIPPacketFilter.TABLE_NAME, where, session);
	}

}
