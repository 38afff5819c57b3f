/*
 * Shows the top 5 payload filters prevented since the last installed VSU, or a localized
 * explanation when no install date is stored. A non-empty hidden date setting marks the widget
 * valid, builds a version message and loads counts from that date. An empty one marks it invalid
 * with a fallback message. isValid and getMessage expose the result, and they read false and an
 * empty string until onLoad runs.
 */
package com.pelsavio.ds.network.models.widgets;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.pelsavio.ds.network.util.NetworkCounterUtilities;
import com.pelsavio.ds.network.util.PayloadOptionsFilter;

import java.net.URLEncoder;
import java.util.Date;

public class Top5LatestPayloadFiltersPreventedWidget extends BaseCounterPayloadWidget {

    private boolean valid = false;
    private String message = "";

    @Override
    protected void onLoad() throws Exception {
        String lastInstalledVSUDateString = Settings.loadSystemSetting(SystemSettingHidden.lastInstalledVSUDate, getConnection()).getValueAsString();
        // The emptiness check guards the parse below, since Long.parseLong throws
        // NumberFormatException on an empty string.
        if (lastInstalledVSUDateString.length() > 0) {
            valid = true;
            message = rm.format("all.widget.top5LatestPayloadFilters.newFiltersSinceVSU", new Object[]{Settings.loadSystemSetting(SystemSettingHidden.lastInstalledVSUVersion, getConnection()).getValueAsString()});
            // The stored text is taken as epoch milliseconds: "1000" gives a Date one second after
            // the epoch, and non-numeric text throws from onLoad.
            Date lastInstalledVSUDate = new Date(Long.parseLong(lastInstalledVSUDateString));

            counterPayloads = NetworkCounterUtilities.getCounterPayloadFilter2sPrevented(this.getTimeFilter(true), this.getHostFilter(), this.getTagFilter(), this.getLimitFilter(5), new PayloadOptionsFilter(), rm.getLocale(), this.getConnection(), lastInstalledVSUDate);
            // The reason search is the URL-encoded payload-filter label and a space, followed by
            // the unencoded [LINKTEXT] token; the prevented criteria start at slot 1.
            this.setScreenPath(screenPathForHostFilter("PayloadLogs", "from=" + from.getTime() +"&to="+to.getTime()+ "&searchOpen=true&searchActive_0=true&searchColumn_0=summaryReason&searchType_0=" + "EQUAL" + "&searchQuery_0=" + URLEncoder.encode(rm.getString("all.payloadLog.payloadFilter") + " ", "UTF-8") + "[LINKTEXT]&" + WidgetLinkUtilities.getPayloadLogSearchCriteriaForPrevented(rm, 1)));
        }else{
            // Setting valid back to false means a repeated load, after the date setting has been
            // emptied, no longer reports the earlier valid state.
            valid = false;
            message = rm.getString("all.widget.top5LatestPayloadFilters.unableToDisplay");
        }
    }

    public String getMessage() {
        return message;
    }

    public boolean isValid() {
        return valid;
    }

}
