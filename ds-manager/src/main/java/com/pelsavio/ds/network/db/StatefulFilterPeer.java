/*
 * Hands each query, count, update, delete and XML export of StatefulFilter rows to PersistentPeer,
 * and adds helpers used around editing. Request parameters choose between a blank filter and one
 * loaded by key. A unique name can be drawn from the Name column, and a list of loaded filters can
 * be given localized summary text. No state is kept between calls, and each method takes its
 * session or locale from the caller.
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

/**
 * Static access to the statefulfilters table and StatefulFilter helpers.
 */
public class StatefulFilterPeer extends PersistentPeer
{
    public static StatefulFilter retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // Passes a fresh instance to name the entity type, then casts the shared lookup's result
        // back to StatefulFilter.
        return (StatefulFilter) PersistentPeer.retrieveByPK(new StatefulFilter(), primaryKeyID, session);
    }

    public static List<StatefulFilter> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(StatefulFilter.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(StatefulFilter.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        // Update and delete take only the table name, so callers build the Values and Where
        // themselves.
        PersistentPeer.doUpdate(StatefulFilter.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(StatefulFilter.TABLE_NAME, where, session);
    }

    public static void toXML(Collection<StatefulFilter> items, XMLWriter writer, ITNSession session)
        throws Exception
    {
        PersistentPeer.toXML(StatefulFilter.class, items, writer, session);
    }

    /**
     * Checks candidates against the Name column, which StatefulFilter declares unique.
     */
    public static String getUniqueName(String defaultName, TNSession session)
        throws SQLException
    {
        return PersistentPeer.getUniqueName(StatefulFilter.class, StatefulFilter.NAME, defaultName, session);
    }

    public static void populateSummaryFields(List<StatefulFilter> statefulFilters, Locale locale)
        throws SQLException
    {
        // One ResourceManager in the network plugin namespace is fetched per call and shared by
        // every filter in the list, so all summaries resolve text in the same locale.
        ResourceManager rm = ResourceManager.getInstance(locale, NetworkPluginConstants.NAMESPACE);
        for (StatefulFilter statefulFilter : statefulFilters)
        {
            // Each filter fills its own summary fields from rm. An empty list changes nothing
            // beyond the lookup above.
            statefulFilter.populateSummaryFields(rm);
        }
    }

    /**
     * An ID of 0 gives a new, unsaved StatefulFilter; any other value is loaded by primary key.
     */
    public static StatefulFilter createOrRetrieveStatefulFilter(IParameters parameters, TNSession session)
        throws SQLException
    {
        Integer statefulFilterID = parameters.getParameterAsInteger("statefulFilterID");
        // intValue() unboxes the parameter directly, so a null ID throws NullPointerException
        // rather than giving a new filter.
        if (statefulFilterID.intValue() == 0)
        {
            return new StatefulFilter();
        }
        return retrieveByPK(statefulFilterID, session);
    }
}
