/*
 * Fills a top-five list of log inspection event descriptions for the current time, host and tag
 * filters. It then points every entry at the events screen, filtered to that window and searched
 * by exact description.
 */
package com.pelsavio.ds.loginspection.models.widgets;

import com.dranotix.manager.webclient.screens.widgets.BaseProgramCountWidget;
import com.pelsavio.ds.loginspection.util.LogInspectionCounterUtilities;

public class Top5DescriptionsForLogInspectionWidget extends BaseProgramCountWidget
{
    // -- Overrides ------------------------------------------------------------------------

    /**
     * Override base method
     */
    protected void onLoad() throws Exception
    {
        // The counts come from a query that gets a limit filter built from 5, together with the
        // locale for any localized text.
        programCounts = LogInspectionCounterUtilities.getCounterLogInspectionDescriptions(getTimeFilter(true), getHostFilter(), getTagFilter(), getLimitFilter(5), rm.getLocale(), getConnection());

        // Show data in screen link
        String extraQueryParams = "from=" + from.getTime() + "&to=" + to.getTime() + "&searchOpen=true&searchActive_0=true&searchColumn_0=OSSECDescription&searchType_0=" + "EQUAL" + "&searchQuery_0=[LINKTEXT]";
        // The path is built once for the whole list. Its search value is the literal [LINKTEXT]
        // token rather than any one description, and the host filter is added through
        // screenPathForHostFilter.
        setScreenPath(screenPathForHostFilter("LogInspectionEvents", extraQueryParams));
    }
}
