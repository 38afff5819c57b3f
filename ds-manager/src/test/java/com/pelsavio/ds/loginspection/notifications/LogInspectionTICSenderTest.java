/*
 * Tests the edges of the level-to-severity mapping. Levels 0 to 3 are low and 4 starts medium.
 * Level 11 is still high, while 12 and 15 are critical. Levels 16 and -1, and null, give no
 * severity.
 */
package com.pelsavio.ds.loginspection.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelsavio.ds.loginspection.notifications.LogInspectionTICSender.LogInspectionTICLogRuleSeverity;

import org.junit.jupiter.api.Test;

class LogInspectionTICSenderTest {

    @Test
    void ossecLevelsMapToTheSeverityBandsAndOutOfRangeLevelsToNone() {
        assertEquals(LogInspectionTICLogRuleSeverity.LOW, LogInspectionTICSender.convertToTICLogRuleSeverity(0));
        assertEquals(LogInspectionTICLogRuleSeverity.LOW, LogInspectionTICSender.convertToTICLogRuleSeverity(3));
        assertEquals(LogInspectionTICLogRuleSeverity.MEDIUM, LogInspectionTICSender.convertToTICLogRuleSeverity(4));
        assertEquals(LogInspectionTICLogRuleSeverity.HIGH, LogInspectionTICSender.convertToTICLogRuleSeverity(11));
        assertEquals(LogInspectionTICLogRuleSeverity.CRITICAL, LogInspectionTICSender.convertToTICLogRuleSeverity(12));
        assertEquals(LogInspectionTICLogRuleSeverity.CRITICAL, LogInspectionTICSender.convertToTICLogRuleSeverity(15));
        // A level above the top band returns null rather than being clamped to critical.
        assertNull(LogInspectionTICSender.convertToTICLogRuleSeverity(16));
        assertNull(LogInspectionTICSender.convertToTICLogRuleSeverity(-1));
        assertNull(LogInspectionTICSender.convertToTICLogRuleSeverity(null));
    }
}
