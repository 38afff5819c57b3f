/*
 * Static data access for IPList rows of the iplists table. Each method hands the IPList class or
 * its table name, with the caller's session, to the matching PersistentPeer operation, so lookups,
 * queries, counts, bulk updates, deletes, XML export and unique-name checks all go through the
 * shared persistence layer. createOrRetrieveIPList connects a request's parameters to either a
 * fresh unsaved list or the stored row.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Static access to the iplists table.
 */
public class IPListPeer extends PersistentPeer
{
    public static IPList retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A null key returns null without a query; otherwise a blank IPList is passed in for the
        // persistence layer to fill, and the result is cast back.
        return primaryKeyID == null ? null : (IPList)PersistentPeer.retrieveByPK(new IPList(), primaryKeyID, session);
    }

    public static List<IPList> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(IPList.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(IPList.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        // Values and Where act on the table by name, so rows change in bulk without IPList objects
        // being loaded.
        PersistentPeer.doUpdate(IPList.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        // Deletes every row the Where selects, straight from the table.
        PersistentPeer.doDelete(IPList.TABLE_NAME, where, session);
    }

    public static void toXML(Collection<IPList> items, XMLWriter writer, ITNSession session)
        throws Exception
    {
        PersistentPeer.toXML(IPList.class, items, writer, session);
    }

    /**
     * A name like the default that no row has yet.
     */
    public static String getUniqueName(String defaultName, TNSession session)
        throws SQLException
    {
        // Uniqueness is checked against the Name column of IPList rows.
        return PersistentPeer.getUniqueName(IPList.class, "Name", defaultName, session);
    }

    /**
     * A new list when the request's iPListID is missing or 0, else the stored one.
     */
    public static IPList createOrRetrieveIPList(IParameters parameters, TNSession session)
        throws SQLException
    {
        Integer id = parameters.getParameterAsInteger("iPListID");
        // Null and 0 both mean a list not yet saved; for example iPListID=0 yields a blank IPList
        // instead of a lookup of key 0.
        if (id == null || id.intValue() == 0)
        {
            return new IPList();
        }
        // Any other ID is looked up by primary key in the same session.
        return retrieveByPK(id, session);
    }

    /**
     * Computes the summary fields of the lists.
     */
    public static void populateSummaryFields(List<IPList> ipLists, com.pelsavio.ds.platform.objects.mt.ILimitedContext context)
    {
        for (IPList ipList : ipLists)
        {
            // Each list fills its own summary fields in place; the list passed in keeps its order
            // and members.
            ipList.populateSummaryFields();
        }
    }
}
