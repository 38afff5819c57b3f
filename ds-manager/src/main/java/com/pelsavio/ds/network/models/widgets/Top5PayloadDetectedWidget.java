/*
 * Fetches up to five detected payload counters for the widget's time, host and tag filters,
 * prefixes the link text of filter-based counters with a localized label, and points each row at a
 * payload log search.
 */
package com.pelsavio.ds.network.models.widgets;

import com.pelsavio.ds.network.util.CounterPayload;
import com.pelsavio.ds.network.util.CounterPayloadFilter2;
import com.pelsavio.ds.network.util.NetworkCounterUtilities;
import com.pelsavio.ds.network.util.PayloadOptionsFilter;

public class Top5PayloadDetectedWidget  extends BaseCounterPayloadWidget {

    @Override
    protected void onLoad() throws Exception {
        this.counterPayloads = NetworkCounterUtilities.getCounterPayloadDetected( getTimeFilter(true), getHostFilter(), getTagFilter(), getLimitFilter(5), new PayloadOptionsFilter(), null, rm.getLocale(), getConnection());

        for (CounterPayload c: counterPayloads) {
            // Only CounterPayloadFilter2 counters get the localized prefix; other counters keep
            // their link text as it came back.
            if (c instanceof CounterPayloadFilter2){
                
                c.setLinkText(rm.getString("all.payloadLog.payloadFilter") + " " + c.getText());
            }
        }
        // Criterion 0 matches summaryReason against the literal [LINKTEXT] token, and the helper
        // appends criterion 1, the NOT IN filter on the action column.
        String searchQuery = "from=" + from.getTime() + "&to=" + to.getTime()
                + "&searchOpen=true"
                + "&searchActive_0=true&searchColumn_0=summaryReason&searchType_0=" + "EQUAL" 
                + "&searchQuery_0=[LINKTEXT]&" 
                + WidgetLinkUtilities.getPayloadLogSearchCriteriaForDetected(rm, 1);

        setScreenPath(screenPathForHostFilter("PayloadLogs", searchQuery));
    }

   
}
