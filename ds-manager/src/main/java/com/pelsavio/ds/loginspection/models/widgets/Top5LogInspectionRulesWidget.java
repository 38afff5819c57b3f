/*
 * Loads the five most frequent log inspection rules for the current time, host and tag filters,
 * with default options. It labels each rule for display and links the list to the events screen,
 * searching by exact summary reason within the same window.
 */
package com.pelsavio.ds.loginspection.models.widgets;

import com.pelsavio.ds.loginspection.util.CounterLogInspectionRule;
import com.pelsavio.ds.loginspection.util.LogInspectionCounterUtilities;
import com.pelsavio.ds.loginspection.util.LogInspectionOptionsFilter;

public class Top5LogInspectionRulesWidget extends BaseCounterLogInspectionRuleWidget
{
    // -- Overrides ------------------------------------------------------------------------

    /**
     * Override base method
     */
    protected void onLoad() throws Exception
    {
        // A new default options filter is passed on each load, so no option settings carry over
        // between loads.
        counterLogInspectionRules = LogInspectionCounterUtilities.getCounterLogInspectionRules(getTimeFilter(true), getHostFilter(), getTagFilter(), getLimitFilter(5), new LogInspectionOptionsFilter(), rm.getLocale(), getConnection());
        for (CounterLogInspectionRule c : counterLogInspectionRules)
        {
        	// Each rule's link text becomes the localized rule label, a space, then the rule text.
        	// That text is what stands in for the [LINKTEXT] token in the search below.
        	c.setLinkText(rm.getString("all.logInspectionEvent.logInspectionRule") + " " + c.getText());
        }
        // Show data in screen links
        String extraQueryParams = "from=" + from.getTime() + "&to=" + to.getTime() + "&searchOpen=true&searchActive_0=true&searchColumn_0=summaryReason&searchType_0=" + "EQUAL" + "&searchQuery_0=[LINKTEXT]";
        // The path is built once for every rule. The host filter is added through
        // screenPathForHostFilter, and the time range matches the one used for the counts.
        setScreenPath(screenPathForHostFilter("LogInspectionEvents", extraQueryParams));
    }
}
