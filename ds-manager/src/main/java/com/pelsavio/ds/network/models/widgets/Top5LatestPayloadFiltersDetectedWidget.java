/*
 * Shows the top 5 payload filters detected since the last installed VSU, or a localized
 * explanation when no install date is stored. onLoad reads the hidden date setting: a non-empty
 * value marks the widget valid, builds a message naming the installed version and loads counts
 * from that date. An empty value marks it invalid with a fallback message. isValid and getMessage
 * report the outcome, and before onLoad they return false and an empty string.
 */
package com.pelsavio.ds.network.models.widgets;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.pelsavio.ds.network.util.NetworkCounterUtilities;
import com.pelsavio.ds.network.util.PayloadOptionsFilter;

import java.net.URLEncoder;
import java.util.Date;

public class Top5LatestPayloadFiltersDetectedWidget extends BaseCounterPayloadWidget {

    private boolean valid = false;
    private String message = "";

    @Override
    protected void onLoad() throws Exception {
        String lastInstalledVSUDateString = Settings.loadSystemSetting(SystemSettingHidden.lastInstalledVSUDate, getConnection()).getValueAsString();
        // An empty string means no install date is recorded, and the check must come first because
        // Long.parseLong throws NumberFormatException on an empty string.
        if (lastInstalledVSUDateString.length() > 0) {
            valid = true;
            message = rm.format("all.widget.top5LatestPayloadFilters.newFiltersSinceVSU", new Object[]{Settings.loadSystemSetting(SystemSettingHidden.lastInstalledVSUVersion, getConnection()).getValueAsString()});
            // The setting is read as epoch milliseconds, so "1000" becomes one second after the
            // epoch; non-numeric text throws out of onLoad.
            Date lastInstalledVSUDate = new Date(Long.parseLong(lastInstalledVSUDateString));

            counterPayloads = NetworkCounterUtilities.getCounterPayloadFilter2sDetected(this.getTimeFilter(true), this.getHostFilter(), this.getTagFilter(), this.getLimitFilter(5), new PayloadOptionsFilter(), rm.getLocale(), this.getConnection(), lastInstalledVSUDate);
            // The search value is the localized payload-filter label plus a space, URL-encoded,
            // followed by the raw [LINKTEXT] token; the detected criteria start at slot 1.
            this.setScreenPath(screenPathForHostFilter("PayloadLogs", "from=" + from.getTime() +"&to="+to.getTime()+ "&searchOpen=true&searchActive_0=true&searchColumn_0=summaryReason&searchType_0=" + "EQUAL" + "&searchQuery_0=" + URLEncoder.encode(rm.getString("all.payloadLog.payloadFilter") + " ", "UTF-8") + "[LINKTEXT]&" + WidgetLinkUtilities.getPayloadLogSearchCriteriaForDetected(rm, 1)));
        } else {
            // valid is reset here, so a later load after the setting is cleared reports invalid
            // again instead of keeping the earlier true.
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
