package com.dranotix.manager.core.webservice.util;

import com.dranotix.manager.core.FeatureSummaryDetail;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.TimeFilter;
import com.pelsavio.ds.platform.objects.mt.Context;

import java.util.List;

/**
 * A module's line of the feature summary (protected computers and event counts of a period and
 * the one before it).
 */
public abstract class AbstractFeatureSummaryHandler
{
    /**
     * Appends the module's detail to the list; a module that is hidden or unlicensed reports -1
     * protected computers.
     */
    public abstract void featureSummaryCallback(List<FeatureSummaryDetail> featureSummaryDetails, HostFilter hostFilter,
            TimeFilter timeFilter, TagFilter tagFilter, List<HostGroup> hostGroups, boolean hideUnlicensedModules, Context context);
}
