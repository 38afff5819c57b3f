package com.dranotix.manager.core.widget;

import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.manager.core.util.WidgetUtilities;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.awt.Color;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data of the ransomware widgets. Each protection module that detects ransomware registers an
 * adapter; the widgets show one bar segment per module that is licensed for the tenant, in the
 * order the modules registered.
 */
public class RansomwareWidgetProvider
{
    /**
     * One module's ransomware counts and how to show and link them.
     */
    public interface RansomwareWidgetModuleAdapter
    {
        Namespace getNamespace();

        Color getBarColor();

        String getIconPath();

        /** The events screen a bar segment links to. */
        String getScreenName();

        String getLegendDisplayName(ILimitedContext context);

        long getCounter(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter, TNSession connection)
            throws SQLException;

        /** The query of the events screen that lists the module's ransomware events. */
        String getSearchCriteria(Date startDate, Date endDate, int searchIndex, ILimitedContext context);

        boolean isLicensed(ILimitedContext context);
    }

    private static final ThingsByNamespace<RansomwareWidgetModuleAdapter> adapters = new ThingsByNamespace<RansomwareWidgetModuleAdapter>();

    public static void registerModuleAdaptor(Namespace namespace, RansomwareWidgetModuleAdapter adapter)
    {
        adapters.addTo(namespace, adapter);
    }

    public static void deregisterAllModuleAdaptors(Namespace namespace)
    {
        adapters.removeAllFrom(namespace);
    }

    /**
     * The adapters of the modules licensed for this tenant.
     */
    static List<RansomwareWidgetModuleAdapter> getLicensedAdapters(ILimitedContext context)
    {
        List<RansomwareWidgetModuleAdapter> licensed = new ArrayList<RansomwareWidgetModuleAdapter>();
        for (RansomwareWidgetModuleAdapter adapter : adapters.getAll())
        {
            if (adapter.isLicensed(context))
            {
                licensed.add(adapter);
            }
        }
        return licensed;
    }

    /**
     * One count per licensed module.
     */
    public static float[] getCounter(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter, TNSession connection)
        throws SQLException
    {
        List<RansomwareWidgetModuleAdapter> licensed = getLicensedAdapters(connection.getContext());
        float[] counts = new float[licensed.size()];
        for (int i = 0; i < counts.length; i++)
        {
            counts[i] = licensed.get(i).getCounter(timeFilter, hostFilter, tagFilter, connection);
        }
        return counts;
    }

    /**
     * The counts of all licensed modules added up. A null time filter counts everything stored.
     */
    public static long getCounterSum(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter, TNSession connection)
        throws SQLException
    {
        long sum = 0;
        for (RansomwareWidgetModuleAdapter adapter : getLicensedAdapters(connection.getContext()))
        {
            sum += adapter.getCounter(timeFilter, hostFilter, tagFilter, connection);
        }
        return sum;
    }

    public static Color[] getBarColor(ILimitedContext context)
    {
        List<RansomwareWidgetModuleAdapter> licensed = getLicensedAdapters(context);
        Color[] colors = new Color[licensed.size()];
        for (int i = 0; i < colors.length; i++)
        {
            colors[i] = licensed.get(i).getBarColor();
        }
        return colors;
    }

    /**
     * "date: N name" for each licensed module.
     */
    public static String[] getToolTip(String dateString, TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter,
            TNSession connection) throws SQLException
    {
        ILimitedContext context = connection.getContext();
        List<RansomwareWidgetModuleAdapter> licensed = getLicensedAdapters(context);
        String[] tips = new String[licensed.size()];
        for (int i = 0; i < tips.length; i++)
        {
            RansomwareWidgetModuleAdapter adapter = licensed.get(i);
            tips[i] = dateString + ": " + adapter.getCounter(timeFilter, hostFilter, tagFilter, connection) + " "
                    + adapter.getLegendDisplayName(context);
        }
        return tips;
    }

    /**
     * For each licensed module, the link to its events screen filtered to ransomware in the period
     * and to the widget's computers.
     */
    public static String[] getLink(Date startDate, Date endDate, int searchIndex, HostFilter hostFilter, ILimitedContext context)
    {
        List<RansomwareWidgetModuleAdapter> licensed = getLicensedAdapters(context);
        String[] links = new String[licensed.size()];
        for (int i = 0; i < links.length; i++)
        {
            RansomwareWidgetModuleAdapter adapter = licensed.get(i);
            links[i] = WidgetUtilities.queryForHostFilter(adapter.getNamespace(), adapter.getScreenName(),
                    adapter.getSearchCriteria(startDate, endDate, searchIndex, context), hostFilter, context);
        }
        return links;
    }

    /**
     * Legend name to icon path of each licensed module, in bar order.
     */
    public static Map<String, String> getLegendInfo(ILimitedContext context) throws SQLException
    {
        Map<String, String> legend = new LinkedHashMap<String, String>();
        for (RansomwareWidgetModuleAdapter adapter : getLicensedAdapters(context))
        {
            legend.put(adapter.getLegendDisplayName(context), adapter.getIconPath());
        }
        return legend;
    }
}
