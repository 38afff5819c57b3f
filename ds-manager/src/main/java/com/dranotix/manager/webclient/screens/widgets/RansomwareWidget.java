/*
 * Sums ransomware counters for the widget's host and tag filters, once for a window starting at
 * the inherited from date and once with no time limit, and builds the caption shown beside each
 * sum. onLoad must compute both sums before generating the captions, because each caption picks
 * its singular or plural resource key from the matching sum. The all-time caption also reports the
 * counter deletion setting, expressed as hours, days or weeks. The getters expose these results to
 * the view and hold their defaults until onLoad has run.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.manager.core.widget.RansomwareWidgetProvider;

import java.util.Calendar;
import java.util.Date;

public class RansomwareWidget extends BaseWidget {

    /**
     * Counter sum inside the onLoad window; set only by onLoad and used for the period caption and
     * one font size.
     */
    private long sumRansomwareDuration;
    /**
     * Counter sum with no time filter, so it covers all stored counters that pass the host and tag
     * filters.
     */
    private long sumRansomwareTotal;

    //*****************************************************************************
    // Member Variables
    //*****************************************************************************
    private String timePeriodStringDuration;
    private String timePeriodStringTotal;

    //*****************************************************************************
    // onLoad
    //*****************************************************************************
    @Override
    protected void onLoad() throws Exception {
        // The period starts at <code>from</code> and runs 7 days or 24 hours forward depending on the timescale
        Calendar fromCal = Calendar.getInstance();
        fromCal.setTime(from);

        Calendar toCal = Calendar.getInstance();
        toCal.setTime(fromCal.getTime());
        // Both start at -1 and are replaced only when timescale is 1 or 2.
        int incrementCalBy = -1;
        int timePeriod = -1;
        if (timescale == 1) {
            timePeriod = 7;
            incrementCalBy = Calendar.DATE;
        } else if (timescale == 2) {
            timePeriod = 24;
            incrementCalBy = Calendar.HOUR;
        }

        // Example: from at 10:00 on a Monday with timescale 2 adds 24 hours, so the window ends at
        // 10:00 on Tuesday; timescale 1 would end it at 10:00 the following Monday.
        toCal.add(incrementCalBy, timePeriod);

        Date fromDate = fromCal.getTime();
        Date toDate = toCal.getTime();

        // Sum the counters for the period and for all time
        sumRansomwareDuration = RansomwareWidgetProvider.getCounterSum(new TimeFilter(fromDate, toDate), getHostFilter(), getTagFilter(), getConnection());
        // A null TimeFilter leaves the time range open, so only the host and tag filters restrict
        // this sum.
        sumRansomwareTotal = RansomwareWidgetProvider.getCounterSum(null, getHostFilter(), getTagFilter(), getConnection());

        // Must follow the two sums, since each caption chooses between its one and two keys from
        // them.
        generateTimePeriodStringDuration();
        generateTimePeriodStringTotal();
    }

    public long getSumRansomwareDuration() {
        return sumRansomwareDuration;
    }

    public long getSumRansomwareTotal() {
        return sumRansomwareTotal;
    }

    public int getTotalTenantsFontPx() {
        return bigFontPx(sumRansomwareDuration);
    }

    public int getInstanceHoursFontPx() {
        return bigFontPx(sumRansomwareTotal);
    }

    public String getTimePeriodStringDuration() {
        return this.timePeriodStringDuration;
    }

    public String getTimePeriodStringTotal() {
        return this.timePeriodStringTotal;
    }

    //*****************************************************************************
    // generateTimePeriodStringDuration
    //*****************************************************************************
    private void generateTimePeriodStringDuration() {
        if (is24HourView()) {
            // Only a count of exactly 1 takes the singular key; 0 and every larger count use the
            // two key.
            if (sumRansomwareDuration == 1) {
                timePeriodStringDuration = rm.getString("all.widget.ransomware.one24Hours");
            } else {
                timePeriodStringDuration = rm.getString("all.widget.ransomware.two24Hours");
            }
        } else if (is7DayView()) {
            if (sumRansomwareDuration == 1) {
                timePeriodStringDuration = rm.getString("all.widget.ransomware.one7Days");
            } else {
                timePeriodStringDuration = rm.getString("all.widget.ransomware.two7Days");
            }
        } else {
            // Neither view is active, so the period caption is empty.
            timePeriodStringDuration = "";
        }
    }

    //*****************************************************************************
    // generateTimePeriodStringTotal
    //*****************************************************************************
    private void generateTimePeriodStringTotal() {
        // The setting is read in minutes through the current connection's context.
        int minutes = Settings.loadTNSystemSettingAsInt(SystemSettingEditable.automaticallyDeleteCountersOlderThanMinutes, SystemSettingEditable.forceT0PurgeSettings, getConnection().getContext());

        // Zero or negative minutes select the never captions, which take no number.
        if (minutes <= 0) {
            if (sumRansomwareTotal == 1) {
                timePeriodStringTotal = rm.getString("all.widget.ransomware.maintenance.oneNever");
            } else {
                timePeriodStringTotal = rm.getString("all.widget.ransomware.maintenance.twoNever");
            }
        } else if (minutes > 0 && minutes <= 24 * 60) {
            // Integer division truncates: 90 minutes shows as 1 hour, and anything under 60
            // minutes shows as 0.
            int hours = minutes / 60;

            if (sumRansomwareTotal == 1) {
                timePeriodStringTotal = rm.format("all.widget.ransomware.maintenance.oneHours", new Object[]{hours});
            } else {
                timePeriodStringTotal = rm.format("all.widget.ransomware.maintenance.twoHours", new Object[]{hours});
            }
        } else if (minutes > 24 * 60 && minutes <= 7 * 24 * 60) {
            // Truncates to whole days: 2880 minutes gives 2, and 4000 also gives 2.
            int days = minutes / (24 * 60);

            if (sumRansomwareTotal == 1) {
                timePeriodStringTotal = rm.format("all.widget.ransomware.maintenance.oneDays", new Object[]{days});
            } else {
                timePeriodStringTotal = rm.format("all.widget.ransomware.maintenance.twoDays", new Object[]{days});
            }
        } else {
            // Only values above 10080 minutes reach here: 20160 gives 2 weeks, and 15000 truncates
            // to 1.
            int weeks = minutes / (7 * 24 * 60);

            if (sumRansomwareTotal == 1) {
                timePeriodStringTotal = rm.format("all.widget.ransomware.maintenance.oneWeeks", new Object[]{weeks});
            } else {
                timePeriodStringTotal = rm.format("all.widget.ransomware.maintenance.twoWeeks", new Object[]{weeks});
            }
        }
    }
}
