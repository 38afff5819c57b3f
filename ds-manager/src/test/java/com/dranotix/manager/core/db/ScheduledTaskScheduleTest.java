package com.dranotix.manager.core.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.CoreScheduledTaskType;
import com.pelsavio.ds.platform.objects.CoreNamespace;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * A scheduled task runs at the time of day of its first run, on the days its frequency and
 * schedule string pick; the task runner claims a task by moving its next run time to the next
 * such time after now.
 */
class ScheduledTaskScheduleTest
{
    private static final String ZONE = "Europe/Berlin";

    private static Date at(int year, int month, int day, int hour, int minute)
    {
        return Date.from(ZonedDateTime.of(year, month, day, hour, minute, 0, 0, ZoneId.of(ZONE)).toInstant());
    }

    private static ZonedDateTime next(int frequency, Date first, String schedule, Date after)
    {
        return ScheduledTask.computeNextRunTime(Integer.valueOf(frequency), first, schedule, ZONE, after);
    }

    private static void assertRunsAt(ZonedDateTime expected, ZonedDateTime actual)
    {
        assertEquals(expected.toInstant(), actual.toInstant());
    }

    @Test
    void weeklyAndDailySchedulesPickTheirDaysAtTheFirstRunsTimeOfDay()
    {
        // First run Monday 2024-01-01 02:30, every second week on Monday and Friday.
        Date first = at(2024, 1, 1, 2, 30);
        ZoneId zone = ZoneId.of(ZONE);
        assertRunsAt(ZonedDateTime.of(2024, 1, 5, 2, 30, 0, 0, zone), next(ScheduledTask.FREQUENCY_WEEKLY, first, "2,0100010", at(2024, 1, 1, 3, 0)));
        assertRunsAt(ZonedDateTime.of(2024, 1, 15, 2, 30, 0, 0, zone), next(ScheduledTask.FREQUENCY_WEEKLY, first, "2,0100010", at(2024, 1, 5, 3, 0)));

        // Weekdays only: Friday evening goes on to Monday.
        assertRunsAt(ZonedDateTime.of(2024, 1, 8, 2, 30, 0, 0, zone), next(ScheduledTask.FREQUENCY_DAILY, first, "0", at(2024, 1, 5, 20, 0)));
        // Every third day counts from the first run.
        assertRunsAt(ZonedDateTime.of(2024, 1, 7, 2, 30, 0, 0, zone), next(ScheduledTask.FREQUENCY_DAILY, first, "3", at(2024, 1, 4, 3, 0)));

        // The daylight saving change keeps the time of day.
        assertRunsAt(ZonedDateTime.of(2024, 4, 1, 2, 30, 0, 0, zone), next(ScheduledTask.FREQUENCY_DAILY, first, "1", at(2024, 3, 31, 12, 0)));
    }

    @Test
    void monthlySchedulesKeepToShortMonthsAndTheLastWeekday()
    {
        Date first = at(2024, 1, 31, 23, 0);
        ZoneId zone = ZoneId.of(ZONE);
        // Day 31 falls on the last day of a shorter month; months not marked are skipped.
        assertRunsAt(ZonedDateTime.of(2024, 2, 29, 23, 0, 0, 0, zone),
            next(ScheduledTask.FREQUENCY_MONTHLY, first, "31,0,0,111111111111", at(2024, 2, 1, 0, 0)));
        assertRunsAt(ZonedDateTime.of(2024, 4, 30, 23, 0, 0, 0, zone),
            next(ScheduledTask.FREQUENCY_MONTHLY, first, "31,0,0,100100000000", at(2024, 2, 1, 0, 0)));
        // The last Friday of the month (week 5, weekday 6).
        assertRunsAt(ZonedDateTime.of(2024, 2, 23, 23, 0, 0, 0, zone),
            next(ScheduledTask.FREQUENCY_MONTHLY, first, "0,5,6,111111111111", at(2024, 2, 1, 0, 0)));
    }

    @Test
    void aTaskThatRanOnceHasNoNextRunAndReportsAreNeverHourly()
    {
        Date first = at(2024, 1, 1, 2, 30);
        assertNull(next(ScheduledTask.FREQUENCY_ONCE, first, "", at(2024, 1, 2, 0, 0)));
        assertRunsAt(ZonedDateTime.of(2024, 1, 1, 2, 30, 0, 0, ZoneId.of(ZONE)), next(ScheduledTask.FREQUENCY_ONCE, first, "", at(2023, 12, 31, 0, 0)));

        Integer report = Integer.valueOf(CoreScheduledTaskType.Type.REPORT.intValue());
        assertFalse(ScheduledTask.isFrequencyEnabledForType(CoreNamespace.CNS, report, ScheduledTask.FREQUENCY_HOURLY));
        assertTrue(ScheduledTask.isFrequencyEnabledForType(CoreNamespace.CNS, report, ScheduledTask.FREQUENCY_DAILY));
        assertFalse(ScheduledTask.isFrequencyEnabledForType(CoreNamespace.CNS, report, Integer.valueOf(9)));
    }
}
