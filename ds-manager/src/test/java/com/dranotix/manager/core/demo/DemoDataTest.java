/*
 * Checks DemoData.isWorkingHours on fixed local times, and that RandomUtilities keeps within its
 * bounds.
 */
package com.dranotix.manager.core.demo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class DemoDataTest
{
    /**
     * Builds a local time at half past the given hour; the month is zero-based as Calendar
     * expects, and clear() zeroes the seconds and milliseconds.
     */
    private static long at(int year, int month, int day, int hour)
    {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, 30);
        return c.getTimeInMillis();
    }

    @Test
    void workingHoursAreWeekdaysFromEightToSix()
    {
        // 5 June 2024 is a Wednesday, where 9:30 falls inside the hours and 19:30 and 7:30 fall
        // outside; 8 June is a Saturday, so even 10:30 falls outside.
        assertTrue(DemoData.isWorkingHours(at(2024, Calendar.JUNE, 5, 9)));
        assertFalse(DemoData.isWorkingHours(at(2024, Calendar.JUNE, 5, 19)));
        assertFalse(DemoData.isWorkingHours(at(2024, Calendar.JUNE, 5, 7)));
        assertFalse(DemoData.isWorkingHours(at(2024, Calendar.JUNE, 8, 10)));
    }

    @Test
    void randomIntsStayInTheirRange()
    {
        for (int i = 0; i < 200; i++)
        {
            // Each of the 200 draws must lie between 3 and 7, both ends included.
            int r = RandomUtilities.randomInt(3, 7);
            assertTrue(r >= 3 && r <= 7);
        }
        // Chances of 0 and 100 percent must give the same answer on every draw.
        assertFalse(RandomUtilities.percentChance(0));
        assertTrue(RandomUtilities.percentChance(100));
    }
}
