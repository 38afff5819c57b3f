/*
 * Static helpers for the alerttypes table. The generic operations pass AlertTypeConfiguration or
 * its table name to PersistentPeer. Three populateSummaryFields overloads fill the display texts
 * of a list of configurations: the locale is given directly or taken from a session or a limited
 * context, and all of them funnel into the Locale version.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

/**
 * Static access to the alerttypes table.
 */
public class AlertTypeConfigurationPeer extends PersistentPeer
{
    public static AlertTypeConfiguration retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // An empty AlertTypeConfiguration is the template for the generic lookup, and the result
        // is cast back to it.
        return (AlertTypeConfiguration)PersistentPeer.retrieveByPK(new AlertTypeConfiguration(), primaryKeyID, session);
    }

    public static List<AlertTypeConfiguration> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(AlertTypeConfiguration.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(AlertTypeConfiguration.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        // Update and delete work by table name with the given values and where clause.
        PersistentPeer.doUpdate(AlertTypeConfiguration.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(AlertTypeConfiguration.TABLE_NAME, where, session);
    }

    public static void populateSummaryFields(List<AlertTypeConfiguration> configurations, Locale locale)
    {
        // One core-namespace ResourceManager is made for the locale and shared by every
        // configuration, which uses it for severity labels and for the locale of its own type's
        // resources. An empty list makes the loop do nothing.
        ResourceManager rm = ResourceManager.getInstance(locale, CoreNamespace.CNS);
        for (AlertTypeConfiguration configuration : configurations)
        {
            configuration.populateSummaryFields(rm);
        }
    }

    public static void populateSummaryFields(List<AlertTypeConfiguration> configurations, TNSession session)
    {
        // Only reads the locale and delegates; the context overload below does the same.
        populateSummaryFields(configurations, session.getLocale());
    }

    public static void populateSummaryFields(List<AlertTypeConfiguration> configurations, ILimitedContext context)
    {
        populateSummaryFields(configurations, context.getLocale());
    }
}
