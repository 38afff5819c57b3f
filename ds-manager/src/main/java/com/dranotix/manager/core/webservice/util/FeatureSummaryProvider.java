/*
 * Gathers the dashboard's feature summary by letting each module register handlers under its
 * namespace. getFeatureSummaryDetail builds one new list and passes it, with the same filters, to
 * every registered handler's callback, so the result holds whatever the handlers add.
 */
package com.dranotix.manager.core.webservice.util;

import com.dranotix.manager.core.FeatureSummaryDetail;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.TimeFilter;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The feature summary of the dashboard and the manager information API: one detail per module,
 * from the handlers the modules register.
 */
public class FeatureSummaryProvider
{
    /**
     * Handlers are grouped by the module namespace they were added under.
     */
    private static final ThingsByNamespace<AbstractFeatureSummaryHandler> handlers = new ThingsByNamespace<AbstractFeatureSummaryHandler>();

    public static void addHandler(Namespace namespace, AbstractFeatureSummaryHandler handler)
    {
        handlers.addTo(namespace, handler);
    }

    public static void removeHandler(Namespace namespace, AbstractFeatureSummaryHandler handler)
    {
        handlers.removeFrom(namespace, handler);
    }

    /**
     * Removes only this namespace's handlers; those of other modules stay registered.
     */
    public static void removeAllHandlers(Namespace namespace)
    {
        handlers.removeAllFrom(namespace);
    }

    /** The details of all modules, in the order the modules registered. */
    public static List<FeatureSummaryDetail> getFeatureSummaryDetail(HostFilter hostFilter, TimeFilter timeFilter, TagFilter tagFilter,
            List<HostGroup> hostGroups, boolean hideUnlicensedModules, Context context)
    {
        // A new list on every call, so results of separate calls never mix.
        List<FeatureSummaryDetail> details = new ArrayList<FeatureSummaryDetail>();
        for (AbstractFeatureSummaryHandler handler : handlers.getAll())
        {
            // The filters and hideUnlicensedModules go unchanged to each handler, which decides
            // what it adds.
            handler.featureSummaryCallback(details, hostFilter, timeFilter, tagFilter, hostGroups, hideUnlicensedModules, context);
        }
        return details;
    }
}
