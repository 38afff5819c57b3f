/*
 * Converts a stored scheduled-task record to a ScheduleDetails object and applies one back onto
 * the record. The record holds a frequency code, a time and a packed schedule string. On the way
 * out, convert calls every per-recurrence converter; each returns null unless the stored frequency
 * matches its own type, so at most one parameter block is filled. On the way in, apply writes the
 * time zone, frequency and count first. It then reads the frequency back from the record and runs
 * one matching applier, which checks its block and packs it into the schedule string.
 */
package com.pelsavio.ds.api.base.scheduledtask.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.ScheduledTask;
import com.pelsavio.ds.api.base.scheduledtask.objects.DailyScheduleParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.HourlyScheduleParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.MonthlyScheduleParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.OnceOnlyScheduleParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.ScheduleDetails;
import com.pelsavio.ds.api.base.scheduledtask.objects.WeeklyScheduleParameters;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Stateless holder of static helpers. Every public entry point takes the persistence object and
 * mutates or reads it directly, with nothing cached between calls.
 */
public class ScheduleDetailsAPI {

    /**
     * A self-destruct counter below 1 is shown as no recurrence limit: a stored 0 becomes null, a
     * stored 3 stays 3. convertDailyScheduleParameters can throw BadRequestException when a stored
     * daily schedule string is not a number.
     */
    public static ScheduleDetails convert(final ScheduledTask dbScheduledTask, final ILimitedContext limitedContext) throws BadRequestException {
        return new com.pelsavio.ds.api.base.scheduledtask.objects.ScheduleDetails()
            .withTimeZone(dbScheduledTask.getTimezoneID(limitedContext))
            .withRecurrenceType(ScheduleDetails.RecurrenceType.forValue(dbScheduledTask.getFrequency()))
            .withRecurrenceCount((dbScheduledTask.getSelfDestructCounter() < 1 ? null : dbScheduledTask.getSelfDestructCounter()))
            .withOnceOnlyScheduleParameters(convertOnceOnlyScheduleParameters(dbScheduledTask))
            .withHourlyScheduleParameters(convertHourlyScheduleParameters(dbScheduledTask))
            .withDailyScheduleParameters(convertDailyScheduleParameters(dbScheduledTask))
            .withWeeklyScheduleParameters(convertWeeklyScheduleParameters(dbScheduledTask))
            .withMonthlyScheduleParameters(convertMonthlyScheduleParameters(dbScheduledTask));
    }

    /**
     * The create flag marks a new record. It makes the schedule and the block for its recurrence
     * type mandatory, while an update may send only the fields it wants to change.
     */
    public static void apply(final ScheduledTask dbScheduledTask, final ScheduleDetails scheduleDetails, final boolean create) throws ValidationException {
        // With no schedule details, creating fails with a validation error naming scheduleDetails,
        // and updating leaves the record untouched.
        if (scheduleDetails == null) {
            if (create) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskSchedule", new Object[] { "scheduleDetails" }));
            }
            return;
        }
        // A null time zone keeps whatever zone the record already has.
        if (scheduleDetails.getTimeZone() != null) {
            dbScheduledTask.setTimezoneID(scheduleDetails.getTimeZone());
        }
        // The comparison must run before setFrequency, or the stored and requested values would
        // always match. Example: stored HOURLY, request DAILY gives true, so the daily block
        // becomes required even on an update.
        boolean recurrenceChanged = false;
        if (scheduleDetails.getRecurrenceType() != null) {
            recurrenceChanged = !Objects.equals(dbScheduledTask.getFrequency(), scheduleDetails.getRecurrenceType().getValue());
            dbScheduledTask.setFrequency(scheduleDetails.getRecurrenceType().getValue());
        }
        final Integer recurrenceCount = scheduleDetails.getRecurrenceCount();
        // A null count keeps the existing counter. A supplied 0 is stored and later reads back as
        // null through convert.
        if (recurrenceCount != null) {
            dbScheduledTask.setSelfDestructCounter(recurrenceCount);
        }
        // Check 'recurrenceType' is applied to the database object.
        final ScheduleDetails.RecurrenceType recurrence;
        // The type comes from the record, not the request, so an update that omits recurrenceType
        // still uses the stored type. Any failure to map the stored code becomes a validation
        // error about recurrenceType.
        try {
            recurrence = ScheduleDetails.RecurrenceType.forValue(dbScheduledTask.getFrequency());
        } catch (final Exception e) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskSchedule", new Object[] { "recurrenceType" }));
        }
        // Only the block that matches the effective recurrence type is read. Blocks for other
        // types in the same request are ignored.
        switch (recurrence) {
            case NONE:
                // The block is required when the record is new or its recurrence type just
                // changed, because the stored time or schedule may not fit the new type.
                applyOnceOnlyScheduleParameters(dbScheduledTask, scheduleDetails.getOnceOnlyScheduleParameters(), create || recurrenceChanged);
                break;
            case HOURLY:
                applyHourlyScheduleParameters(dbScheduledTask, scheduleDetails.getHourlyScheduleParameters(), create || recurrenceChanged);
                break;
            case DAILY:
                applyDailyScheduleParameters(dbScheduledTask, scheduleDetails.getDailyScheduleParameters(), create || recurrenceChanged);
                break;
            case WEEKLY:
                applyWeeklyScheduleParameters(dbScheduledTask, scheduleDetails.getWeeklyScheduleParameters(), create || recurrenceChanged);
                break;
            case MONTHLY:
                applyMonthlyScheduleParameters(dbScheduledTask, scheduleDetails.getMonthlyScheduleParameters(), create || recurrenceChanged);
                break;
            default:
                break;
        }
    }

    private static OnceOnlyScheduleParameters convertOnceOnlyScheduleParameters(final ScheduledTask dbScheduledTask) {
        if (ScheduleDetails.RecurrenceType.forValue(dbScheduledTask.getFrequency()) != ScheduleDetails.RecurrenceType.NONE) {
            return null;
        }
        // For a one-off run the start time is the stored time itself, with no schedule string
        // involved.
        return new OnceOnlyScheduleParameters()
            .withStartTime(dbScheduledTask.getTime());
    }

    /**
     * The start time is taken as milliseconds since the epoch, as java.util.Date(long) expects.
     */
    private static void applyOnceOnlyScheduleParameters(final ScheduledTask dbScheduledTask, final OnceOnlyScheduleParameters parameters, final boolean create) throws ValidationException {
        if (parameters == null) {
            if (create) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskSchedule", new Object[] { "onceOnlyScheduleParameters" }));
            }
            return;
        }
        if (parameters.getStartTime() != null) {
            dbScheduledTask.setTime(new Date(parameters.getStartTime().longValue()));
        }
    }

    /**
     * Only the minute of the stored time matters for hourly runs; its hour and date are dropped.
     */
    private static HourlyScheduleParameters convertHourlyScheduleParameters(final ScheduledTask dbScheduledTask) {
        if (ScheduleDetails.RecurrenceType.forValue(dbScheduledTask.getFrequency()) != ScheduleDetails.RecurrenceType.HOURLY) {
            return null;
        }
        HourlyScheduleParameters.MinutesPastTheHour minutes = null;
        final Date date = dbScheduledTask.getTime();
        if (date != null) {
            // The Calendar uses the JVM default time zone, not the task's own time zone, to pick
            // out the minute.
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            minutes = HourlyScheduleParameters.MinutesPastTheHour.forValue(calendar.get(Calendar.MINUTE));
        }
        return new HourlyScheduleParameters()
            .withMinutesPastTheHour(minutes);
    }

    private static void applyHourlyScheduleParameters(final ScheduledTask dbScheduledTask, final HourlyScheduleParameters parameters, final boolean create) throws ValidationException {
        if (parameters == null) {
            if (create) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskSchedule", new Object[] { "hourlyScheduleParameters" }));
            }
            return;
        }
        // On update, a missing minute leaves the stored time unchanged. On create it defaults to
        // 0, so the task runs on the hour.
        Integer minute = null;
        if (parameters.getMinutesPastTheHour() != null) {
            minute = parameters.getMinutesPastTheHour().getValue();
        } else if (create) {
            minute = 0;
        }
        if (minute != null) {
            // The Calendar starts at the current instant and only minute, second and millisecond
            // are replaced. If it is now 14:37:12 and the minute is 15, the stored time becomes
            // today 14:15:00.000.
            final Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.MINUTE, minute.intValue());
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            dbScheduledTask.setTime(calendar.getTime());
        }
    }

    /**
     * A stored daily schedule of empty or "1" means every day and "0" means weekdays. Any other
     * value is a day interval, so "3" gives CUSTOM with interval 3. A value that is not a number,
     * such as "x", raises BadRequestException.
     */
    private static DailyScheduleParameters convertDailyScheduleParameters(final ScheduledTask dbScheduledTask) {
        if (ScheduleDetails.RecurrenceType.forValue(dbScheduledTask.getFrequency()) != ScheduleDetails.RecurrenceType.DAILY) {
            return null;
        }
        final String scheduleString = dbScheduledTask.getSchedule().trim();
        // Every branch below reassigns this, so the starting value only keeps the variable
        // definitely assigned.
        DailyScheduleParameters.FrequencyType frequencyType = DailyScheduleParameters.FrequencyType.EVERYDAY;
        Integer customInterval = null;
        if (scheduleString.isEmpty()) {
            frequencyType = DailyScheduleParameters.FrequencyType.EVERYDAY;
        } else if (scheduleString.equals("1")) {
            frequencyType = DailyScheduleParameters.FrequencyType.EVERYDAY;
        } else if (scheduleString.equals("0")) {
            frequencyType = DailyScheduleParameters.FrequencyType.WEEKDAYS;
        } else {
            frequencyType = DailyScheduleParameters.FrequencyType.CUSTOM;
            try {
                customInterval = Integer.valueOf(scheduleString);
            } catch (final NumberFormatException e) {
                throw new BadRequestException();
            }
        }
        return new DailyScheduleParameters()
            .withStartTime(dbScheduledTask.getTime())
            .withFrequencyType(frequencyType)
            .withCustomInterval(customInterval);
    }

    private static void applyDailyScheduleParameters(final ScheduledTask dbScheduledTask, final DailyScheduleParameters parameters, final boolean create) throws ValidationException {
        if (parameters == null) {
            if (create) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskSchedule", new Object[] { "dailyScheduleParameters" }));
            }
            return;
        }
        // The start time is written before the frequency check. An update that sends only a start
        // time therefore saves it and then returns at the null frequency type.
        if (parameters.getStartTime() != null) {
            dbScheduledTask.setTime(new Date(parameters.getStartTime().longValue()));
        }
        if (parameters.getFrequencyType() == null) {
            if (create) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskSchedule", new Object[] { "frequencyType" }));
            }
            return;
        }
        // EVERYDAY is stored as "1", WEEKDAYS as "0", and CUSTOM as its interval in decimal.
        // CUSTOM is limited to 2 through 31, so it never collides with those two codes: an
        // interval of 1 would read back as every day.
        switch (parameters.getFrequencyType()) {
            case EVERYDAY:
                dbScheduledTask.setSchedule("1");
                break;
            case WEEKDAYS:
                dbScheduledTask.setSchedule("0");
                break;
            case CUSTOM:
                final Integer interval = parameters.getCustomInterval();
                if (interval == null) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskSchedule", new Object[] { "customInterval (2-31)" }));
                }
                if (interval.intValue() < 2) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskSchedule", new Object[] { "customInterval (2-31)" }));
                }
                if (interval.intValue() > 31) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskSchedule", new Object[] { "customInterval (2-31)" }));
                }
                dbScheduledTask.setSchedule(interval.toString());
                break;
            default:
                break;
        }
    }

    /**
     * Stored weekly schedules have the form interval,bitmap with seven characters, one per day
     * value 0 to 6. For example "2,0100010" gives interval 2 and days 1 and 5. A bitmap that is
     * not seven characters long yields an empty day list. Any part count other than two yields
     * null.
     */
    private static WeeklyScheduleParameters convertWeeklyScheduleParameters(final ScheduledTask dbScheduledTask) {
        if (ScheduleDetails.RecurrenceType.forValue(dbScheduledTask.getFrequency()) != ScheduleDetails.RecurrenceType.WEEKLY) {
            return null;
        }
        // Note: Implementation assumes there are never any invalid database values.
        final String scheduleString = dbScheduledTask.getSchedule().trim();
        final String[] scheduleParts = scheduleString.split(",");
        if (scheduleParts.length == 2) {
            // A non-numeric interval part makes Integer.valueOf throw NumberFormatException.
            final Integer interval = Integer.valueOf(scheduleParts[0]);
            final List<WeeklyScheduleParameters.Day> days = new ArrayList<WeeklyScheduleParameters.Day>();
            if (scheduleParts[1].length() == 7) {
                for (int i = 0; i < 7; ++i) {
                    if (scheduleParts[1].charAt(i) == '1') {
                        days.add(WeeklyScheduleParameters.Day.forValue(i));
                    }
                }
            }
            return new WeeklyScheduleParameters()
                .withStartTime(dbScheduledTask.getTime())
                .withInterval(interval)
                .withDays(days);
        }
        return null; // invalid schedule string...
    }

    /**
     * Unlike the daily case, a non-null weekly block must always carry an interval of 1 to 52 and
     * at least one day, even on an update.
     */
    private static void applyWeeklyScheduleParameters(final ScheduledTask dbScheduledTask, final WeeklyScheduleParameters parameters, final boolean create) throws ValidationException {
        if (parameters == null) {
            if (create) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskSchedule", new Object[] { "weeklyScheduleParameters" }));
            }
            return;
        }
        if (parameters.getStartTime() != null) {
            dbScheduledTask.setTime(new Date(parameters.getStartTime().longValue()));
        }
        final Integer interval = parameters.getInterval();
        if (interval == null) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskSchedule", new Object[] { "interval (1-52)" }));
        }
        if (interval.intValue() < 1) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskSchedule", new Object[] { "interval (1-52)" }));
        }
        if (interval.intValue() > 52) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskSchedule", new Object[] { "interval (1-52)" }));
        }
        final List<WeeklyScheduleParameters.Day> days = parameters.getDays();
        if (days == null || days.isEmpty()) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskSchedule", new Object[] { "days" }));
        }
        // The array has seven slots, so each day value indexes 0 to 6. Listing the same day twice
        // just sets the same slot again. Days 1 and 5 with interval 2 are stored as "2,0100010".
        final char[] bitmap = "0000000".toCharArray();
        for (final WeeklyScheduleParameters.Day day : days) {
            bitmap[day.getValue()] = '1';
        }
        dbScheduledTask.setSchedule(interval + "," + new String(bitmap));
    }

    /**
     * Stored monthly schedules have four comma-separated parts: day index, week of month, day of
     * week and a twelve-character month bitmap. Index 0 means CUSTOM, using the week and day
     * parts. Index 32 means the last day of the month. Any other index is a plain day of the
     * month, so "15,0,0,100000000001" gives day 15 in months 0 and 11.
     */
    private static MonthlyScheduleParameters convertMonthlyScheduleParameters(final ScheduledTask dbScheduledTask) {
        if (ScheduleDetails.RecurrenceType.forValue(dbScheduledTask.getFrequency()) != ScheduleDetails.RecurrenceType.MONTHLY) {
            return null;
        }
        // Note: Implementation assumes there are never any invalid database values.
        final String scheduleString = dbScheduledTask.getSchedule().trim();
        final String[] scheduleParts = scheduleString.split(",");
        if (scheduleParts.length == 4) {
            final List<MonthlyScheduleParameters.Month> months = new ArrayList<MonthlyScheduleParameters.Month>();
            // A bitmap of the wrong length leaves the month list empty instead of failing.
            if (scheduleParts[3].length() == 12) {
                for (int i = 0; i < 12; ++i) {
                    if (scheduleParts[3].charAt(i) == '1') {
                        months.add(MonthlyScheduleParameters.Month.forValue(i));
                    }
                }
            }
            // parseInt throws NumberFormatException on a non-numeric first part. The same holds
            // for the week and day parts in the CUSTOM branch.
            final int index = Integer.parseInt(scheduleParts[0]);
            if (index == 0) {
                return new MonthlyScheduleParameters()
                    .withStartTime(dbScheduledTask.getTime())
                    .withFrequency(MonthlyScheduleParameters.FrequencyType.CUSTOM)
                    .withDayOfMonth(null)
                    .withWeekOfMonth(MonthlyScheduleParameters.Week.forValue(Integer.parseInt(scheduleParts[1])))
                    .withDayOfWeek(MonthlyScheduleParameters.Day.forValue(Integer.parseInt(scheduleParts[2])))
                    .withMonths(months);
            } else if (index == 32) {
                return new MonthlyScheduleParameters()
                    .withStartTime(dbScheduledTask.getTime())
                    .withFrequency(MonthlyScheduleParameters.FrequencyType.LAST_DAY_OF_MONTH)
                    .withDayOfMonth(null)
                    .withWeekOfMonth(null)
                    .withDayOfWeek(null)
                    .withMonths(months);
            }
            // Any index other than 0 or 32 lands here, with no range check on the stored value.
            return new MonthlyScheduleParameters()
                .withStartTime(dbScheduledTask.getTime())
                .withFrequency(MonthlyScheduleParameters.FrequencyType.DAY_OF_MONTH)
                .withDayOfMonth(index)
                .withWeekOfMonth(null)
                .withDayOfWeek(null)
                .withMonths(months);
        }
        return null; // invalid schedule string...
    }

    /**
     * A non-null monthly block must always name a frequency type and at least one month, whether
     * creating or updating.
     */
    private static void applyMonthlyScheduleParameters(final ScheduledTask dbScheduledTask, final MonthlyScheduleParameters parameters, final boolean create) throws ValidationException {
        if (parameters == null) {
            if (create) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskSchedule", new Object[] { "monthlyScheduleParameters" }));
            }
            return;
        }
        if (parameters.getStartTime() != null) {
            dbScheduledTask.setTime(new Date(parameters.getStartTime().longValue()));
        }
        final MonthlyScheduleParameters.FrequencyType frequencyType = parameters.getFrequencyType();
        if (frequencyType == null) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskSchedule", new Object[] { "frequencyType" }));
        }
        final List<MonthlyScheduleParameters.Month> months = parameters.getMonths();
        if (months == null || months.isEmpty()) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskSchedule", new Object[] { "months" }));
        }
        // The month bitmap is built before the switch because all three formats end with it. Each
        // month value indexes one of the twelve slots, 0 to 11.
        final char[] bitmap = "000000000000".toCharArray();
        for (final MonthlyScheduleParameters.Month month : months) {
            bitmap[month.getValue()] = '1';
        }
        final Integer dayOfMonth = parameters.getDayOfMonth();
        final MonthlyScheduleParameters.Week weekOfMonth = parameters.getWeekOfMonth();
        final MonthlyScheduleParameters.Day dayOfWeek = parameters.getDayOfWeek();
        switch (frequencyType) {
            case DAY_OF_MONTH:
                if (dayOfMonth == null) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskSchedule", new Object[] { "dayOfMonth (1-31)" }));
                }
                // Days 1 to 31 stay clear of the sentinel indexes 0 and 32, which
                // convertMonthlyScheduleParameters reads as CUSTOM and last day of month.
                if (dayOfMonth < 1 || dayOfMonth > 31) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskSchedule", new Object[] { "dayOfMonth (1-31)" }));
                }
                // The week and day parts are written as 0 because this format does not use them.
                // For example, day 20 in month 0 only is stored as "20,0,0,100000000000".
                dbScheduledTask.setSchedule(dayOfMonth.toString() + ",0,0," + new String(bitmap));
                break;
            case LAST_DAY_OF_MONTH:
                // Any day-of-month, week or weekday sent with this type is ignored, and the
                // sentinel 32 is stored instead.
                dbScheduledTask.setSchedule("32,0,0," + new String(bitmap));
                break;
            case CUSTOM:
                if (weekOfMonth == null) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskSchedule", new Object[] { "weekOfMonth" }));
                }
                if (dayOfWeek == null) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskSchedule", new Object[] { "dayOfWeek" }));
                }
                // Both week of month and day of week are required here. Week value 2, day value 3
                // and month 0 give "0,2,3,100000000000", with the leading 0 marking the CUSTOM
                // form.
                dbScheduledTask.setSchedule("0," + weekOfMonth.getValue() + "," + dayOfWeek.getValue() + "," + new String(bitmap));
                break;
            default:
                break;
        }
    }

}
