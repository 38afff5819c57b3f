package com.dranotix.manager.core.util;

import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The time window a screen, report or widget is about, as the range codes:
 * 0 the last hour, 1 the last 24 hours, 2 the last 7 days, 3 from a date to a date, 4 a specific
 * time (the hour that starts then), 5 the previous calendar month. The window includes its start
 * and excludes its end. A filter may carry the window just before it (previous), for comparisons.
 */
public class TimeFilter {

    public static final int LAST_HOUR = 0;
    public static final int LAST_24_HOURS = 1;
    public static final int LAST_7_DAYS = 2;
    public static final int CUSTOM_RANGE = 3;
    public static final int SPECIFIC_TIME = 4;
    public static final int PREVIOUS_MONTH = 5;

    private int timeRange;
    private Date from;
    private Date to;
    private Date specificDate;
    private TimeFilter previous;
    private String lastError;
    /** For the single-bound form: the column compared with from by this operator. */
    private Where.Operator operator;
    private TimeZone timeZone = TimeZone.getDefault();

    /**
     * The window of the range code ending now; with previous, also the window of the same length
     * before it.
     */
    public TimeFilter(int timeRange, boolean previous) {
        this.timeRange = timeRange;
        computeRange(new Date());
        if (previous) {
            this.previous = previousOf(this.from, this.to);
        }
    }

    public TimeFilter(Date from, Date to) {
        this(from, to, CUSTOM_RANGE);
    }

    public TimeFilter(Date from, Date to, int timeRange) {
        this.timeRange = timeRange;
        this.from = from;
        this.to = to;
    }

    public TimeFilter(Date from, Date to, Date previousFrom, Date previousTo) {
        this(from, to, CUSTOM_RANGE);
        this.previous = new TimeFilter(previousFrom, previousTo, CUSTOM_RANGE);
    }

    /**
     * A single bound: the time column compared with the date by the operator (e.g. GREATER_THAN).
     */
    public TimeFilter(Date date, Where.Operator operator) {
        this.timeRange = CUSTOM_RANGE;
        this.from = date;
        this.operator = operator;
    }

    /**
     * The filter of a screen: from the request (timeRange, with timeRangeFrom and timeRangeTo for a
     * custom range and timeRangeSpecific for a specific time, as epoch milliseconds), else, when
     * persisted, the one the administrator last used, else the last 24 hours. A custom range
     * whose start is after its end sets getLastError and is replaced by the last 24 hours.
     */
    public TimeFilter(CommonBean bean, Namespace namespace, ILimitedContext context, boolean persist, String settingKey) {
        if (context != null) {
            this.timeZone = context.getTimeZone();
        }
        AdminSettingKey key = new AdminSettingKey(namespace, settingKey + "timeFilter");
        String encoded = null;
        if (!bean.isParameterNull("timeRange")) {
            encoded = bean.getParameterAsInt("timeRange") + "," + bean.getParameterAsString("timeRangeFrom") + ","
                    + bean.getParameterAsString("timeRangeTo") + "," + bean.getParameterAsString("timeRangeSpecific");
        } else if (persist) {
            encoded = bean.getAdministratorSettingAsString(key, "");
        }
        decode(encoded);
        if (persist && lastError == null) {
            bean.setAdministratorSettingAsString(key, encode());
        }
    }

    private String encode() {
        return timeRange + "," + (timeRange == CUSTOM_RANGE && from != null ? String.valueOf(from.getTime()) : "") + ","
                + (timeRange == CUSTOM_RANGE && to != null ? String.valueOf(to.getTime()) : "") + ","
                + (specificDate != null ? String.valueOf(specificDate.getTime()) : "");
    }

    private void decode(String encoded) {
        this.timeRange = LAST_24_HOURS;
        if (encoded != null && !encoded.isEmpty()) {
            String[] parts = encoded.split(",", -1);
            try {
                this.timeRange = Integer.parseInt(parts[0].trim());
                if (this.timeRange == CUSTOM_RANGE) {
                    this.from = parseDate(parts.length > 1 ? parts[1] : "");
                    this.to = parseDate(parts.length > 2 ? parts[2] : "");
                    if (this.from == null || this.to == null || this.from.after(this.to)) {
                        this.lastError = "The start of the time range must be before its end.";
                        this.timeRange = LAST_24_HOURS;
                    }
                } else if (this.timeRange == SPECIFIC_TIME) {
                    this.specificDate = parseDate(parts.length > 3 ? parts[3] : "");
                    if (this.specificDate == null) {
                        this.lastError = "A specific time is required.";
                        this.timeRange = LAST_24_HOURS;
                    }
                } else if (this.timeRange < LAST_HOUR || this.timeRange > PREVIOUS_MONTH) {
                    this.timeRange = LAST_24_HOURS;
                }
            } catch (NumberFormatException e) {
                this.timeRange = LAST_24_HOURS;
            }
        }
        if (this.timeRange != CUSTOM_RANGE) {
            computeRange(new Date());
        }
    }

    private static Date parseDate(String value) {
        if (value == null || value.trim().isEmpty() || "null".equals(value.trim())) {
            return null;
        }
        try {
            return new Date(Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void computeRange(Date now) {
        Calendar calendar = Calendar.getInstance(timeZone);
        switch (timeRange) {
            case LAST_HOUR:
                to = now;
                from = new Date(now.getTime() - TimeUnit.HOURS.toMillis(1));
                break;
            case LAST_7_DAYS:
                to = now;
                calendar.setTime(now);
                calendar.add(Calendar.DATE, -7);
                from = calendar.getTime();
                break;
            case SPECIFIC_TIME:
                from = specificDate == null ? now : specificDate;
                to = new Date(from.getTime() + TimeUnit.HOURS.toMillis(1));
                break;
            case PREVIOUS_MONTH:
                calendar.setTime(now);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                to = calendar.getTime();
                calendar.add(Calendar.MONTH, -1);
                from = calendar.getTime();
                break;
            case LAST_24_HOURS:
            default:
                to = now;
                calendar.setTime(now);
                calendar.add(Calendar.DATE, -1);
                from = calendar.getTime();
                break;
        }
    }

    private static TimeFilter previousOf(Date from, Date to) {
        long length = to.getTime() - from.getTime();
        return new TimeFilter(new Date(from.getTime() - length), from, CUSTOM_RANGE);
    }

    public int getTimeRange() {
        return timeRange;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    public Calendar getFromCalendar() {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTime(from);
        return calendar;
    }

    public Calendar getToCalendar() {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTime(to);
        return calendar;
    }

    public Date getSpecificDate() {
        return specificDate != null ? specificDate : from;
    }

    /**
     * The message of a request that named no usable window, or null.
     */
    public String getLastError() {
        return lastError;
    }

    public boolean isPrevious() {
        return previous != null;
    }

    /**
     * The window just before this one, or null when there is none.
     */
    public TimeFilter getPreviousTimeFilter() {
        return previous;
    }

    /**
     * Limits table.column, a time, to the window (start included, end excluded), or to the bound
     * of the single-bound form.
     */
    public void appendToCriteria(Criteria criteria, String table, String column) {
        if (operator != null) {
            criteria.and(new Where(table, column, operator, Types.TIMESTAMP, from));
            return;
        }
        if (from != null) {
            criteria.and(new Where(table, column, Where.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, from));
        }
        if (to != null) {
            criteria.and(new Where(table, column, Where.LESS_THAN, Types.TIMESTAMP, to));
        }
    }

    @Override
    public String toString() {
        return "TimeFilter[" + timeRange + ", " + from + " - " + to + "]";
    }
}
