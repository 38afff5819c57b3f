/*
 * Loads application types by detected payload count, with a limit filter of 5, and sets one
 * PayloadLogs search path for the whole list. The path filters summaryConnectionTypeName EQUAL to
 * the literal [LINKTEXT] token, plus the detected criteria. getApplicationTypeCount returns the
 * loaded list, which is null before onLoad runs.
 */
package com.pelsavio.ds.network.models.widgets;

import com.dranotix.manager.webclient.screens.widgets.BaseDataLinkWidget;
import com.pelsavio.ds.network.util.CounterApplicationType;
import com.pelsavio.ds.network.util.NetworkCounterUtilities;
import com.pelsavio.ds.network.util.PayloadOptionsFilter;

import java.util.List;

public class Top5ApplicationTypesDetectedWidget extends BaseDataLinkWidget 
{
    private List<CounterApplicationType> applicationTypeCounts = null;
    
    protected void onLoad() throws Exception 
    {
        applicationTypeCounts = NetworkCounterUtilities.getApplicationTypesDetected(
        	getTimeFilter(true), getHostFilter(), getTagFilter(), getLimitFilter(5), new PayloadOptionsFilter(), rm.getLocale(), getConnection());
        setScreenPath(screenPathForHostFilter("PayloadLogs",
                "from="+from.getTime()+"&to="+to.getTime()+
                "&searchOpen=true&"+
                "searchActive_0=true"+
                "&searchColumn_0=summaryConnectionTypeName&"+
                "searchType_0=EQUAL&"+
                "searchQuery_0=[LINKTEXT]&"+
                WidgetLinkUtilities.getPayloadLogSearchCriteriaForDetected(rm, 1)));
    }
    
    public List<CounterApplicationType> getApplicationTypeCount() 
    {
        return applicationTypeCounts;
    }
}
