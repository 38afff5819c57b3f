package com.dranotix.commoncore.util;

import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Dates and times as users see them: in their own time zone and language, with a 24-hour or
 * 12-hour clock as they chose (the time format 24 or 12). And the moments that screens and
 * reports start from.
 */
public class DateUtilities {

    private static final Set<String> TIME_ZONE_IDS = new HashSet<>(Arrays.asList(TimeZone.getAvailableIDs()));

    private DateUtilities() {
    }

    private static String format(String pattern, Locale locale, TimeZone timeZone, Date date) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale);
        f.setTimeZone(timeZone == null ? TimeZone.getDefault() : timeZone);
        return f.format(date);
    }

    private static String format(DateFormat f, TimeZone timeZone, Date date) {
        f.setTimeZone(timeZone == null ? TimeZone.getDefault() : timeZone);
        return f.format(date);
    }

    private static String timePattern(int timeFormat, boolean seconds) {
        if (timeFormat == 12) {
            return seconds ? "h:mm:ss a" : "h:mm a";
        }
        return seconds ? "HH:mm:ss" : "HH:mm";
    }

    private static String datePattern(Locale locale) {
        DateFormat f = DateFormat.getDateInstance(DateFormat.MEDIUM, locale == null ? Locale.getDefault() : locale);
        return f instanceof SimpleDateFormat ? ((SimpleDateFormat) f).toPattern() : "yyyy-MM-dd";
    }

    public static String getDate(ITimeZoneAndLocaleProvider p, Date date) {
        return getDate(p, date, p.getTimeZone());
    }

    public static String getDate(ITimeZoneAndLocaleProvider p, Date date, TimeZone timeZone) {
        return format(DateFormat.getDateInstance(DateFormat.MEDIUM, p.getLocale()), timeZone, date);
    }

    public static String getDateShort(ITimeZoneAndLocaleProvider p, Date date) {
        return format(DateFormat.getDateInstance(DateFormat.SHORT, p.getLocale()), p.getTimeZone(), date);
    }

    public static String getTime(ITimeZoneAndLocaleProvider p, Date date) {
        return getTime(p, date, p.getTimeZone());
    }

    public static String getTime(ITimeZoneAndLocaleProvider p, Date date, TimeZone timeZone) {
        return format(timePattern(p.getTimeFormat(), false), p.getLocale(), timeZone, date);
    }

    public static String getDatetime(ITimeZoneAndLocaleProvider p, Date date) {
        return format(datePattern(p.getLocale()) + " " + timePattern(p.getTimeFormat(), false), p.getLocale(), p.getTimeZone(), date);
    }

    public static String getDatetimeWithSeconds(ITimeZoneAndLocaleProvider p, Date date) {
        return getDatetimeWithSeconds(p.getTimeZone(), p.getTimeFormat(), p.getLocale(), date);
    }

    public static String getDatetimeWithSeconds(TimeZone timeZone, Integer timeFormat, Locale locale, Date date) {
        // Events that never repeated have no end date: their summaries format it as empty.
        if (date == null) {
            return "";
        }
        return format(datePattern(locale) + " " + timePattern(timeFormat == null ? 24 : timeFormat, true), locale, timeZone, date);
    }

    /**
     * @return the date and time, followed by how long ago it was, as "(3d 4h 5m)"
     */
    public static String getElapsedDatetime(ITimeZoneAndLocaleProvider p, Date date) {
        long minutes = Math.max(0, (System.currentTimeMillis() - date.getTime()) / 60000L);
        long days = minutes / (60 * 24);
        long hours = (minutes / 60) % 24;
        StringBuilder sb = new StringBuilder(getDatetime(p, date)).append(" (");
        if (days > 0) {
            sb.append(days).append("d ");
        }
        if (days > 0 || hours > 0) {
            sb.append(hours).append("h ");
        }
        return sb.append(minutes % 60).append("m)").toString();
    }

    /**
     * @return how long ago the date was, short: "5m", "4h 5m" or "3d 4h"
     */
    public static String getShortElapsedDatetime(ITimeZoneAndLocaleProvider p, Date date) {
        if (date == null) {
            return "";
        }
        long minutes = Math.max(0, (System.currentTimeMillis() - date.getTime()) / 60000L);
        long days = minutes / (60 * 24);
        long hours = (minutes / 60) % 24;
        if (days > 0) {
            return days + "d " + hours + "h";
        }
        if (hours > 0) {
            return hours + "h " + (minutes % 60) + "m";
        }
        return (minutes % 60) + "m";
    }

    /**
     * Compares two dates, a null date being earlier than any other.
     */
    public static int nullSafeDateCompare(Date a, Date b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
    }

    /**
     * Reads a date and a time as the user entered them (in the user's date format, or
     * yyyy-MM-dd; the time in the user's 12 or 24 hour format, or HH:mm), in the given time zone.
     *
     * @throws ParseException when either cannot be read
     */
    public static Date parseDateTime(ITimeZoneAndLocaleProvider p, String date, String time, TimeZone timeZone) throws ParseException {
        Locale locale = p == null || p.getLocale() == null ? Locale.getDefault() : p.getLocale();
        int timeFormat = p == null ? 24 : p.getTimeFormat();
        String d = date == null ? "" : date.trim();
        String t = time == null ? "" : time.trim();
        String[] datePatterns = { datePattern(locale), "yyyy-MM-dd", "yyyy/MM/dd" };
        String[] timePatterns = { timePattern(timeFormat, false), timePattern(timeFormat, true), "HH:mm", "HH:mm:ss", "h:mm a", "h:mm:ss a" };
        for (String dp : datePatterns) {
            for (String tp : timePatterns) {
                SimpleDateFormat f = new SimpleDateFormat(dp + " " + tp, locale);
                f.setLenient(false);
                f.setTimeZone(timeZone == null ? TimeZone.getDefault() : timeZone);
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                Date parsed = f.parse(d + " " + t, pos);
                if (parsed != null && pos.getIndex() == (d + " " + t).length()) {
                    return parsed;
                }
            }
        }
        throw new ParseException("Not a date and time: " + d + " " + t, 0);
    }

    /**
     * Reads a time of day as the user entered it (12 or 24 hour format, or HH:mm).
     *
     * @throws ParseException when it cannot be read
     */
    public static java.time.LocalTime parseTimeLocal(ITimeZoneAndLocaleProvider p, String time) throws ParseException {
        Locale locale = p == null || p.getLocale() == null ? Locale.getDefault() : p.getLocale();
        int timeFormat = p == null ? 24 : p.getTimeFormat();
        String t = time == null ? "" : time.trim();
        for (String tp : new String[] { timePattern(timeFormat, false), timePattern(timeFormat, true), "HH:mm", "HH:mm:ss", "h:mm a", "h:mm:ss a" }) {
            SimpleDateFormat f = new SimpleDateFormat(tp, locale);
            f.setLenient(false);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            Date parsed = f.parse(t, pos);
            if (parsed != null && pos.getIndex() == t.length()) {
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                c.setTime(parsed);
                return java.time.LocalTime.of(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
            }
        }
        throw new ParseException("Not a time: " + t, 0);
    }

    public static String getDay(ITimeZoneAndLocaleProvider p, Date date) {
        return format("d", p.getLocale(), p.getTimeZone(), date);
    }

    public static String getDayOfWeek(ITimeZoneAndLocaleProvider p, Date date) {
        return format("EEE", p.getLocale(), p.getTimeZone(), date);
    }

    public static String getShortMonth(ITimeZoneAndLocaleProvider p, Date date) {
        return format("MMM", p.getLocale(), p.getTimeZone(), date);
    }

    public static String getMonthAndDay(ITimeZoneAndLocaleProvider p, Date date) {
        return format("MMM d", p.getLocale(), p.getTimeZone(), date);
    }

    public static String getMonthAndYear(ITimeZoneAndLocaleProvider p, Date date) {
        return format("MMMM yyyy", p.getLocale(), p.getTimeZone(), date);
    }

    /**
     * @return the hour, as "14:00" on a 24-hour clock or "2 PM" on a 12-hour one
     */
    public static String getHour(ITimeZoneAndLocaleProvider p, Date date) {
        return format(p.getTimeFormat() == 12 ? "h a" : "HH:00", p.getLocale(), p.getTimeZone(), date);
    }

    public static String getMinute(ITimeZoneAndLocaleProvider p, Date date) {
        return format("mm", p.getLocale(), p.getTimeZone(), date);
    }

    /**
     * The label of a bar that covers one period of a report: its hour, day or month, by the
     * Calendar field that the period is measured in.
     */
    public static String getBarGraphLabel(int periodUnit, ITimeZoneAndLocaleProvider p, Calendar start) {
        Date d = start.getTime();
        switch (periodUnit) {
        case Calendar.HOUR:
        case Calendar.HOUR_OF_DAY:
            return getHour(p, d);
        case Calendar.DAY_OF_MONTH:
        case Calendar.DAY_OF_YEAR:
        case Calendar.DAY_OF_WEEK:
            return getDay(p, d);
        case Calendar.WEEK_OF_YEAR:
        case Calendar.WEEK_OF_MONTH:
            return getMonthAndDay(p, d);
        case Calendar.MONTH:
            return getShortMonth(p, d);
        default:
            return format("yyyy", p.getLocale(), p.getTimeZone(), d);
        }
    }

    /**
     * The second line of such a label: the day of an hour, the month of a day, the year of a
     * month; empty when it is the same as the previous bar's would be (the period does not start
     * a new one).
     */
    public static String getBarGraphSecondaryLabel(int periodUnit, ITimeZoneAndLocaleProvider p, Calendar start, Calendar end) {
        Date d = start.getTime();
        switch (periodUnit) {
        case Calendar.HOUR:
        case Calendar.HOUR_OF_DAY:
            return start.get(Calendar.HOUR_OF_DAY) == 0 ? getMonthAndDay(p, d) : "";
        case Calendar.DAY_OF_MONTH:
        case Calendar.DAY_OF_YEAR:
        case Calendar.DAY_OF_WEEK:
        case Calendar.WEEK_OF_YEAR:
        case Calendar.WEEK_OF_MONTH:
            return getShortMonth(p, d);
        case Calendar.MONTH:
            return format("yyyy", p.getLocale(), p.getTimeZone(), d);
        default:
            return "";
        }
    }

    public static Date getNow() {
        return new Date();
    }

    public static Date get24HoursAgo() {
        return get24HoursAgo(new Date());
    }

    public static Date get24HoursAgo(Date from) {
        return new Date(from.getTime() - 24L * 60 * 60 * 1000);
    }

    public static Date getOneWeekAgo() {
        return getOneWeekAgo(new Date());
    }

    public static Date getOneWeekAgo(Date from) {
        return new Date(from.getTime() - 7L * 24 * 60 * 60 * 1000);
    }

    public static Date getSecondsFromNow(int seconds) {
        return new Date(System.currentTimeMillis() + seconds * 1000L);
    }

    /**
     * @return midnight at the start of today in the time zone
     */
    public static Date getToday(TimeZone timeZone) {
        Calendar cal = Calendar.getInstance(timeZone == null ? TimeZone.getDefault() : timeZone);
        return getStartOfCurrentDay(cal);
    }

    /**
     * @return the start of the current hour
     */
    public static Date getThisHour() {
        return getStartOfCurrentHour(Calendar.getInstance());
    }

    public static Date getStartOfCurrentHour(Calendar cal) {
        Calendar c = (Calendar) cal.clone();
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getStartOfCurrentDay(Calendar cal) {
        Calendar c = (Calendar) cal.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getStartOfCurrentMonth(Calendar cal) {
        Calendar c = (Calendar) cal.clone();
        c.setTime(getStartOfCurrentDay(cal));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date getStartOfPreviousMonth(Calendar cal) {
        Calendar c = (Calendar) cal.clone();
        c.setTime(getStartOfCurrentMonth(cal));
        c.add(Calendar.MONTH, -1);
        return c.getTime();
    }

    /**
     * @return true when the second calendar is no more than amount units of the field (a Calendar
     *         field) after the first
     */
    public static boolean calendarsInDifference(Calendar from, Calendar to, int field, int amount) {
        Calendar limit = (Calendar) from.clone();
        limit.add(field, amount);
        return !to.after(limit);
    }

    /**
     * @return the time zone of the ID, or null when there is no such time zone
     */
    public static TimeZone getTimeZone(String id) {
        if (id == null || !TIME_ZONE_IDS.contains(id)) {
            return null;
        }
        return TimeZone.getTimeZone(id);
    }

    /**
     * @return the zone's current offset from UTC, as "+05:30" or "-08:00"
     */
    public static String getTimeZoneOffsetString(TimeZone timeZone) {
        int minutes = timeZone.getOffset(System.currentTimeMillis()) / 60000;
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        return String.format("%c%02d:%02d", sign, minutes / 60, minutes % 60);
    }

    /**
     * @return a date-time written as ISO 8601, such as "2024-01-31" or "2024-01-31T12:00:00Z"
     */
    public static Date parseDateISO(String value) throws ParseException {
        if (value == null) {
            throw new ParseException("No date", 0);
        }
        String v = value.trim();
        try {
            if (v.length() == 10) {
                return Date.from(java.time.LocalDate.parse(v).atStartOfDay(java.time.ZoneOffset.UTC).toInstant());
            }
            return Date.from(java.time.OffsetDateTime.parse(v).toInstant());
        } catch (java.time.format.DateTimeParseException e) {
            try {
                return Date.from(java.time.LocalDateTime.parse(v).atZone(java.time.ZoneId.systemDefault()).toInstant());
            } catch (java.time.format.DateTimeParseException e2) {
                throw new ParseException("Not an ISO date: " + value, e.getErrorIndex());
            }
        }
    }

    /**
     * @return now, with the milliseconds cut to whole hundredths, which every supported database
     *         stores unchanged (SQL Server keeps datetime values only to about 3 ms)
     */
    public static Date fixMillisecondLastDigitForSqlServer(ITimeZoneAndLocaleProvider p) {
        long now = System.currentTimeMillis();
        return new Date(now - now % 10);
    }
}
