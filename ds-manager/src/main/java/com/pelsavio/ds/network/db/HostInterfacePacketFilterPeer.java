/*
 * Static helpers for the host-interface packet-filter link table. Each one delegates to
 * PersistentPeer, passing either HostInterfacePacketFilter.class or TABLE_NAME, and lets
 * SQLException propagate to the caller unchanged.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class HostInterfacePacketFilterPeer extends PersistentPeer
{
	public static HostInterfacePacketFilter retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException
	{
		// Builds a new empty entity to hand to the shared lookup, then casts the returned object
		// back to this type.
		return (HostInterfacePacketFilter)PersistentPeer.retrieveByPK(new HostInterfacePacketFilter(), primaryKeyID, session);
	}

	public static List<HostInterfacePacketFilter> doSelect(Criteria criteria, TNSession session) throws SQLException
	{
		return PersistentPeer.doSelect(HostInterfacePacketFilter.class, criteria, session);
	}

	public static int doCount(Criteria criteria, TNSession session) throws SQLException
	{
		return PersistentPeer.doCount(HostInterfacePacketFilter.class, criteria, session);
	}

    public static List<HostInterfacePacketFilter> doCountPerHostInterface(Criteria criteria, TNSession session) throws SQLException
    {
        // Mutates the passed Criteria by adding HostInterfaceID as the only extra property to
        // populate and a count on that column. A Criteria reused after this call still carries
        // both additions.
        criteria.addPropertiesToPopulate(new String[] { HostInterfacePacketFilter.HOSTINTERFACEID }).withCount(HostInterfacePacketFilter.TABLE_NAME, HostInterfacePacketFilter.HOSTINTERFACEID);
        return PersistentPeer.doSelect(HostInterfacePacketFilter.class, criteria, session);
    }

	public static void doUpdate(Values values, Where where, TNSession session) throws SQLException
	{
		PersistentPeer.doUpdate(HostInterfacePacketFilter.TABLE_NAME, values, where, session);
	}

	public static void doDelete(Where where, TNSession session) throws SQLException
	{
		PersistentPeer.doDelete(HostInterfacePacketFilter.TABLE_NAME, where, session);
	}

}
