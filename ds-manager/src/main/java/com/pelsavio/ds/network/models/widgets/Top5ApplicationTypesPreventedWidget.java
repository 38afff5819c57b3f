/*
 * Loads the prevented application-type counts for the time, host, tag and limit filters, then
 * stores a drill-down path to the payload log screen. onLoad fills the list that
 * getApplicationTypeCount hands out, so the getter returns null until a load has run.
 */
package com.pelsavio.ds.network.models.widgets;

import com.dranotix.manager.webclient.screens.widgets.BaseDataLinkWidget;
import com.pelsavio.ds.network.util.CounterApplicationType;
import com.pelsavio.ds.network.util.NetworkCounterUtilities;
import com.pelsavio.ds.network.util.PayloadOptionsFilter;

import java.util.List;

public class Top5ApplicationTypesPreventedWidget extends BaseDataLinkWidget {

    private List<CounterApplicationType> applicationTypeCounts = null;

    @Override
    protected void onLoad() throws Exception {
        // The limit argument is 5, and a fresh default PayloadOptionsFilter is passed on every
        // load.
        applicationTypeCounts = NetworkCounterUtilities.getApplicationTypesPrevented(this.getTimeFilter(true), this.getHostFilter(), this
                .getTagFilter(), this.getLimitFilter(5), new PayloadOptionsFilter(), rm.getLocale(), getConnection());
        // Search slot 0 compares summaryConnectionTypeName with the literal [LINKTEXT] token, so
        // the helper criteria are requested starting at slot 1.
        this.setScreenPath(screenPathForHostFilter("PayloadLogs", "from=" + from.getTime() + "&to=" + to.getTime()
                + "&searchOpen=true&searchActive_0=true&searchColumn_0=summaryConnectionTypeName&searchType_0="
                + "EQUAL" + "&searchQuery_0=[LINKTEXT]&"
                + WidgetLinkUtilities.getPayloadLogSearchCriteriaForPrevented(rm,1)));
    }

    public List<CounterApplicationType> getApplicationTypeCount() {
        return applicationTypeCounts;
    }

}
