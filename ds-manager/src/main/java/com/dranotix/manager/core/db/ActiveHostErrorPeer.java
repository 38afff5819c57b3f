/*
 * Static queries over the activehosterrors table. The plain wrappers pass each call to
 * PersistentPeer with the ActiveHostError class or table name, and the two finders select errors
 * on a host whose ENDTIME is still null. The two list helpers work on lists those finders return:
 * each first gathers the distinct host IDs into a set, so a single Host query serves the whole
 * list instead of one query per error. remapHostIDs rewrites host IDs in memory, so if it runs
 * before populateSummaryFields, the names looked up are those of the parent hosts.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static access to the activehosterrors table.
 */
public class ActiveHostErrorPeer extends PersistentPeer
{
    public static ActiveHostError retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // The new, empty ActiveHostError tells the shared lookup which type to fill, and the
        // result is cast back to that type.
        return (ActiveHostError)PersistentPeer.retrieveByPK(new ActiveHostError(), primaryKeyID, session);
    }

    public static List<ActiveHostError> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(ActiveHostError.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(ActiveHostError.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(ActiveHostError.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(ActiveHostError.TABLE_NAME, where, session);
    }

    /**
     * The open errors of one type on one host, oldest first.
     */
    public static List<ActiveHostError> getCurrentActiveHostErrorsForErrorType(Integer hostID, int errorType, TNSession session)
        throws SQLException
    {
        // Three conditions are joined with AND: this host, this error type, and no end time, which
        // marks an error still open. The true flag on orderBy goes with the oldest-first order
        // promised above; getCurrentActiveHostErrors passes false and so sorts by start time the
        // other way.
        Criteria criteria = new Criteria(new Where(ActiveHostError.HOSTID, hostID))
            .and(new Where(ActiveHostError.ERRORTYPE, Integer.valueOf(errorType)))
            .and(new Where(ActiveHostError.ENDTIME, Where.IS_NULL))
            .orderBy(ActiveHostError.STARTTIME, Types.TIMESTAMP, true);
        return doSelect(criteria, session);
    }

    /**
     * The open errors of a host.
     */
    public static List<ActiveHostError> getCurrentActiveHostErrors(Integer hostID, TNSession session)
        throws SQLException
    {
        // There is no type condition here, so every open error on the host comes back whatever its
        // type.
        Criteria criteria = new Criteria(new Where(ActiveHostError.HOSTID, hostID))
            .and(new Where(ActiveHostError.ENDTIME, Where.IS_NULL))
            .orderBy(ActiveHostError.STARTTIME, Types.TIMESTAMP, false);
        return doSelect(criteria, session);
    }

    /**
     * An error raised on a host that stands in for another (the appliance's record of a virtual
     * machine, which has a parent host) is shown on that other, visible host: each such error gets
     * its parent's host ID. The change is not saved.
     */
    public static void remapHostIDs(List<ActiveHostError> errors, TNSession session)
        throws SQLException
    {
        // A null or empty list has nothing to remap, and returning here also avoids running a
        // query with an empty IN list.
        if (errors == null || errors.isEmpty())
        {
            return;
        }
        // A set, so that a host with many errors appears only once in the IN list.
        Set<Integer> hostIDs = new HashSet<Integer>();
        for (ActiveHostError error : errors)
        {
            hostIDs.add(error.getHostID());
        }
        // Only hosts that have a parent match. A host without one never enters the map below, and
        // its errors keep their own IDs.
        Criteria criteria = new Criteria(new Where(Host.HOSTID, Where.IN, Types.INTEGER, hostIDs.toArray()))
            .and(new Where(Host.PARENTHOSTID, Where.IS_NOT_NULL));
        // Only the two columns the map needs are read from each host row.
        criteria.addPropertiesToPopulate(Host.HOSTID, Host.PARENTHOSTID);
        Map<Integer, Integer> parentOf = new HashMap<Integer, Integer>();
        for (Host host : HostPeer.doSelect(criteria, session))
        {
            parentOf.put(host.getHostID(), host.getParentHostID());
        }
        for (ActiveHostError error : errors)
        {
            Integer parent = parentOf.get(error.getHostID());
            if (parent != null)
            {
                error.setHostID(parent);
                // Clears the change mark that setHostID set, so the parent's ID is not treated as
                // an edit waiting to be saved; it lives only in this in-memory object.
                error.resetModified();
            }
        }
    }

    /**
     * Fills the summary fields of each error, reading the host names in one query.
     */
    public static void populateSummaryFields(List<ActiveHostError> errors, UserContext context)
        throws SQLException
    {
        // A null or empty list needs no names, and returning here skips opening a connection at
        // all.
        if (errors == null || errors.isEmpty())
        {
            return;
        }
        Set<Integer> hostIDs = new HashSet<Integer>();
        for (ActiveHostError error : errors)
        {
            hostIDs.add(error.getHostID());
        }
        Map<Integer, String> names = new HashMap<Integer, String>();
        // The connection comes from the user context and is closed in the finally block, so it is
        // released even when the host query throws.
        TNConnection connection = context.beginConnection();
        try
        {
            Criteria criteria = new Criteria(new Where(Host.HOSTID, Where.IN, Types.INTEGER, new ArrayList<Integer>(hostIDs).toArray()));
            // Both NAME and DISPLAYNAME are read because getDisplayNameOrName below chooses
            // between them.
            criteria.addPropertiesToPopulate(Host.HOSTID, Host.NAME, Host.DISPLAYNAME);
            for (Host host : HostPeer.doSelect(criteria, connection))
            {
                names.put(host.getHostID(), host.getDisplayNameOrName());
            }
        }
        finally
        {
            context.close(connection);
        }
        for (ActiveHostError error : errors)
        {
            // A host ID with no matching row gives a null name from the map, and that null is
            // passed on as it is; the locale comes from the same user context.
            error.populateSummaryFields(names.get(error.getHostID()), context.getLocale());
        }
    }
}
