/*
 * Static data-access helpers for host packet filter rows in the hostpacketfilters table. Each one
 * hands the HostPacketFilter class or table name and the caller's session to the generic
 * PersistentPeer operation. Callers build a Criteria or Where, and the helpers turn it into loaded
 * HostPacketFilter objects, a count, an update or a delete. getPacketFilterIds runs doSelect and
 * keeps only each row's packet filter ID.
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

public class HostPacketFilterPeer extends PersistentPeer
{
  public static HostPacketFilter retrieveByPK(Integer primaryKeyID, TNSession session)
    throws SQLException
  {
    return (HostPacketFilter)PersistentPeer.retrieveByPK(new HostPacketFilter(), primaryKeyID, session);
  }

  public static List<HostPacketFilter> doSelect(Criteria criteria, TNSession session)
    throws SQLException
  {
    return PersistentPeer.doSelect(HostPacketFilter.class, criteria, session);
  }

  public static int doCount(Criteria criteria, TNSession session)
    throws SQLException
  {
    return PersistentPeer.doCount(HostPacketFilter.class, criteria, session);
  }

  public static void doUpdate(Values values, Where where, TNSession session)
    throws SQLException
  {
    // Updates and deletes address the table by the literal name, so it must stay the name of the
    // table that HostPacketFilter loads from.
    PersistentPeer.doUpdate("hostpacketfilters", values, where, session);
  }

  public static void doDelete(Where where, TNSession session)
    throws SQLException
  {
    PersistentPeer.doDelete("hostpacketfilters", where, session);
  }

  public static List<HostPacketFilter> doCountPerHost(Criteria criteria, TNSession session)
    throws SQLException
  {
    // This changes the caller's Criteria in place: only HostID is populated and a count on
    // hostpacketfilters.HostID is added, so reusing that Criteria later keeps both additions.
    criteria.addPropertiesToPopulate(new String[] { "HostID" }).withCount("hostpacketfilters", "HostID");
    
    return doSelect(criteria, session);
  }

  public static List<Integer> getPacketFilterIds(Where where, TNSession session) throws SQLException
  {
    // The list holds one ID per matching row, in doSelect's order, with duplicates kept; when no
    // rows match it is empty.
    List<Integer> ret = new LinkedList<>();
    Criteria crit = new Criteria(where);
    List<HostPacketFilter> recordset = doSelect(crit, session);

    for (HostPacketFilter record : recordset)
    {
      ret.add(record.getPacketFilterID());
    }
    return ret;
  }
}
