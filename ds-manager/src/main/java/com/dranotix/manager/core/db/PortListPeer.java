/*
 * Static helpers hand each portlists query, count, update, delete and XML export to the generic
 * PersistentPeer methods, passing the PortList class or table name. They also add request-level
 * steps: createOrRetrievePortList turns a request's portListID into a new or stored list, and
 * populateSummaryFields fills the summary columns of a whole list in one pass.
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
 * Static access to the portlists table.
 */
public class PortListPeer extends PersistentPeer
{
    public static PortList retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A null key returns null without reaching the database. Any other key is passed to the
        // generic lookup together with a fresh PortList to fill, and the result is cast back to
        // PortList.
        return primaryKeyID == null ? null : (PortList)PersistentPeer.retrieveByPK(new PortList(), primaryKeyID, session);
    }

    public static List<PortList> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(PortList.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(PortList.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(PortList.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(PortList.TABLE_NAME, where, session);
    }

    public static void toXML(Collection<PortList> items, XMLWriter writer, ITNSession session)
        throws Exception
    {
        PersistentPeer.toXML(PortList.class, items, writer, session);
    }

    /**
     * A name like the default that no row has yet.
     */
    public static String getUniqueName(String defaultName, TNSession session)
        throws SQLException
    {
        return PersistentPeer.getUniqueName(PortList.class, "Name", defaultName, session);
    }

    /**
     * A new list when the request's portListID is missing or 0, else the stored one.
     */
    public static PortList createOrRetrievePortList(IParameters parameters, TNSession session)
        throws SQLException
    {
        Integer id = parameters.getParameterAsInteger("portListID");
        // Zero counts the same as a missing ID, so a form for a list that was never saved
        // (portListID 0) gets a new, unsaved PortList. An ID such as 5 is read through
        // retrieveByPK with the caller's session.
        if (id == null || id.intValue() == 0)
        {
            return new PortList();
        }
        return retrieveByPK(id, session);
    }

    /**
     * Computes the summary fields of the lists (checkedOutObjects: those of editor mode, or null).
     */
    public static void populateSummaryFields(List<PortList> portLists, Locale locale, List<CheckedOutObject> checkedOutObjects)
    {
        // Each list computes its own fields, and every one gets the same locale and checked-out
        // list, which may be null. An empty list of port lists does nothing.
        for (PortList portList : portLists)
        {
            portList.populateSummaryFields(locale, checkedOutObjects);
        }
    }
}
