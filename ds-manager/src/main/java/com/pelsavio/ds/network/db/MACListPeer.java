/*
 * Static data-access helpers for MACList records in the maclists table. Most of them hand the
 * MACList class or the table name to the generic PersistentPeer operations. Extra helpers export
 * lists to XML, pick a unique Name, fill summary fields with one resource manager for the network
 * namespace, and resolve a request parameter either to a new list or to a stored one.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class MACListPeer extends PersistentPeer
{
  public static MACList retrieveByPK(Integer primaryKeyID, TNSession session)
    throws SQLException
  {
    return (MACList)PersistentPeer.retrieveByPK(new MACList(), primaryKeyID, session);
  }

  public static List<MACList> doSelect(Criteria criteria, TNSession session)
    throws SQLException
  {
    return PersistentPeer.doSelect(MACList.class, criteria, session);
  }

  public static int doCount(Criteria criteria, TNSession session)
    throws SQLException
  {
    return PersistentPeer.doCount(MACList.class, criteria, session);
  }

  public static void doUpdate(Values values, Where where, TNSession session)
    throws SQLException
  {
    // The literal must match MACList.TABLE_NAME, since updates and deletes go by name rather than
    // by class.
    PersistentPeer.doUpdate("maclists", values, where, session);
  }

  public static void doDelete(Where where, TNSession session)
    throws SQLException
  {
    PersistentPeer.doDelete("maclists", where, session);
  }

  public static void toXML(Collection<MACList> items, XMLWriter writer, ITNSession session)
    throws Exception
  {
    PersistentPeer.toXML(MACList.class, items, writer, session);
  }

  public static String getUniqueName(String defaultName, TNSession session)
    throws SQLException
  {
    // The uniqueness check uses the Name column, which the schema marks as the unique key.
    return PersistentPeer.getUniqueName(MACList.class, "Name", defaultName, session);
  }

  public static void populateSummaryFields(List<MACList> macLists, Locale locale)
    throws SQLException
  {
    // One ResourceManager is fetched for the locale and shared by every list in the loop.
    ResourceManager rm = ResourceManager.getInstance(locale, NetworkPluginConstants.NAMESPACE);
    for (MACList macList : macLists)
      macList.populateSummaryFields(rm);
  }

  public static MACList createOrRetrieveMACList(IParameters parameters, TNSession session) throws SQLException
  {
    MACList returnMACList;
    
	// An ID of 0 means the caller wants a new, unsaved MACList; any other value, such as 7, loads
	// the stored list with that key.
	Integer MACListID = parameters.getParameterAsInteger("mACListID");
    if (MACListID.equals(new Integer(0))) {
      returnMACList = new MACList();
    } else {
      returnMACList = retrieveByPK(MACListID, session);
    }
    return returnMACList;
  }
}
