/*
 * Gives static access to the schedules table by handing the Schedule class, or its table name, to
 * the matching PersistentPeer helper along with the caller's session. Lookup, select, count,
 * update, delete, XML export and unique-name generation all follow that pattern. Two helpers work
 * on Schedule objects directly: createOrRetrieveSchedule turns a request's scheduleID into a fresh
 * unsaved Schedule or a stored row, and populateSummaryFields asks every schedule in a list to
 * fill its own display texts.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/**
 * Static access to the schedules table.
 */
public class SchedulePeer extends PersistentPeer
{
    public static Schedule retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A null key returns null without reaching the database. Otherwise a fresh Schedule is
        // passed as the object the base helper loads the row into.
        return primaryKeyID == null ? null : (Schedule)PersistentPeer.retrieveByPK(new Schedule(), primaryKeyID, session);
    }

    public static List<Schedule> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(Schedule.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(Schedule.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(Schedule.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(Schedule.TABLE_NAME, where, session);
    }

    public static void toXML(Collection<Schedule> items, XMLWriter writer, ITNSession session)
        throws Exception
    {
        PersistentPeer.toXML(Schedule.class, items, writer, session);
    }

    /**
     * A name like the default that no row has yet.
     */
    public static String getUniqueName(String defaultName, TNSession session)
        throws SQLException
    {
        // Matches against the Name column of the Schedule table.
        return PersistentPeer.getUniqueName(Schedule.class, "Name", defaultName, session);
    }

    /**
     * A new object when the request's scheduleID is missing or 0, else the stored one.
     */
    public static Schedule createOrRetrieveSchedule(IParameters parameters, TNSession session)
        throws SQLException
    {
        Integer id = parameters.getParameterAsInteger("scheduleID");
        // An absent scheduleID and an ID of 0 both mean "new". The new object is not saved here.
        // Any other ID is looked up, so the caller gets whatever retrieveByPK returns for it.
        if (id == null || id.intValue() == 0)
        {
            return new Schedule();
        }
        return retrieveByPK(id, session);
    }

    public static void populateSummaryFields(List<Schedule> schedules, ITimeZoneAndLocaleProvider localeProvider)
    {
        // Changes the schedules in place with the provider's time zone and locale; an empty list
        // does nothing.
        for (Schedule schedule : schedules)
        {
            schedule.populateSummaryFields(localeProvider);
        }
    }
}
