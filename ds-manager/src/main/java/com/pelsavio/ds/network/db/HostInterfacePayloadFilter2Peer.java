/*
 * Static query and update helpers for the host-interface payload-filter link table. They delegate
 * to PersistentPeer using the entity class or TABLE_NAME. On top of the usual select, count,
 * update and delete, one helper reduces a selection to just its payload filter IDs.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class HostInterfacePayloadFilter2Peer extends PersistentPeer
{
	public static HostInterfacePayloadFilter2 retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException
	{
		return (HostInterfacePayloadFilter2)PersistentPeer.retrieveByPK(new HostInterfacePayloadFilter2(), primaryKeyID, session);
	}

	public static List<HostInterfacePayloadFilter2> doSelect(Criteria criteria, TNSession session) throws SQLException
	{
		return PersistentPeer.doSelect(HostInterfacePayloadFilter2.class, criteria, session);
	}

	public static int doCount(Criteria criteria, TNSession session) throws SQLException
	{
		return PersistentPeer.doCount(HostInterfacePayloadFilter2.class, criteria, session);
	}

    public static List<HostInterfacePayloadFilter2> doCountPerHostInterface(Criteria criteria, TNSession session) throws SQLException
    {
        // Edits the caller's Criteria in place, requesting HostInterfaceID plus a count on that
        // column. The Criteria keeps these settings if it is reused, and the result is a list of
        // entity objects.
        criteria.addPropertiesToPopulate(new String[] { HostInterfacePayloadFilter2.HOSTINTERFACEID }).withCount(HostInterfacePayloadFilter2.TABLE_NAME, HostInterfacePayloadFilter2.HOSTINTERFACEID);
        return PersistentPeer.doSelect(HostInterfacePayloadFilter2.class, criteria, session);
    }

	public static void doUpdate(Values values, Where where, TNSession session) throws SQLException
	{
		PersistentPeer.doUpdate(HostInterfacePayloadFilter2.TABLE_NAME, values, where, session);
	}

	public static void doDelete(Where where, TNSession session) throws SQLException
	{
		PersistentPeer.doDelete(HostInterfacePayloadFilter2.TABLE_NAME, where, session);
	}

    /**
     * Retrieves the recordset and returns just the payload filter IDs.
     */
    public static List<Integer> getPayloadFilter2IDs(Where where, TNSession session) throws SQLException
    {
        // Wraps the given Where in a fresh Criteria, selects the matching rows, and copies each
        // row's PayloadFilter2ID into the list in the order the rows arrive. No rows yields an
        // empty list. IDs are not deduplicated: if the same payload filter is linked to two host
        // interfaces and both rows match, its ID appears twice. A row whose ID property is null
        // adds null.
        List<Integer> ret = new LinkedList<>();
        Criteria crit = new Criteria(where);
        List<HostInterfacePayloadFilter2> recordset = doSelect(crit, session);
        for (HostInterfacePayloadFilter2 record : recordset)
        {
            ret.add(record.getPayloadFilter2ID());
        }
        return ret;
    }

}
