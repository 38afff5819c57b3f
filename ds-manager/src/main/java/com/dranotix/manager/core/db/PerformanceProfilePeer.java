/*
 * Static helpers for the performanceprofiles table that run on a primary-tenant session, each
 * delegating to PersistentPeer with the class or table name. populateSummaryFields localizes the
 * names of a list that is already loaded.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

/**
 * Static access to the performanceprofiles table.
 */
public class PerformanceProfilePeer extends PersistentPeer
{
    public static PerformanceProfile retrieveByPK(Integer primaryKeyID, T0Session session)
        throws SQLException
    {
        // A null key returns null without a query.
        return primaryKeyID == null ? null : (PerformanceProfile)PersistentPeer.retrieveByPK(new PerformanceProfile(), primaryKeyID, session);
    }

    public static List<PerformanceProfile> doSelect(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doSelect(PerformanceProfile.class, criteria, session);
    }

    public static int doCount(Criteria criteria, T0Session session)
        throws SQLException
    {
        // Returns the number of rows that match the criteria.
        return PersistentPeer.doCount(PerformanceProfile.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, T0Session session)
        throws SQLException
    {
        // Sets the given values on every row the Where matches, straight on the table; no
        // PerformanceProfile object is loaded or saved here.
        PersistentPeer.doUpdate(PerformanceProfile.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doDelete(PerformanceProfile.TABLE_NAME, where, session);
    }

    public static void populateSummaryFields(List<PerformanceProfile> profiles, Locale locale)
    {
        for (PerformanceProfile profile : profiles)
        {
            // Each profile gets the same locale, and the list is changed in place.
            profile.populateSummaryFields(locale);
        }
    }
}
