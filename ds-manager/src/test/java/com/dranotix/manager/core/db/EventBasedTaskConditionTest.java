/*
 * Builds conditions through a helper that sets a task ID, a field name and an expression. The
 * tests check that validate accepts a well-formed condition and refuses a blank field or an
 * expression that does not compile. They also check that matches tests the whole value.
 */
package com.dranotix.manager.core.db;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotix.commoncore.exceptions.ValidationException;

import org.junit.jupiter.api.Test;

/**
 * An event-based task's condition is a regular expression that the computer's property must
 * match; the task screens and the API save conditions after validate.
 */
class EventBasedTaskConditionTest
{
    private static EventBasedTaskCondition condition(String field, String matches)
    {
        EventBasedTaskCondition condition = new EventBasedTaskCondition();
        condition.setScheduledTaskID(Integer.valueOf(1));
        condition.setFieldName(field);
        condition.setMatches(matches);
        return condition;
    }

    @Test
    void theExpressionMustMatchTheWholeValue()
        throws Exception
    {
        EventBasedTaskCondition condition = condition("vCenterName", "vc-.*");
        assertDoesNotThrow(condition::validate);
        assertTrue(condition.matches("vc-east"));
        // "old-vc-east" contains a match but does not match from its start, so it is false; a null
        // value matches nothing instead of throwing.
        assertFalse(condition.matches("old-vc-east"));
        assertFalse(condition.matches(null));
    }

    @Test
    void conditionsWithoutFieldOrWithABrokenExpressionAreRefused()
    {
        assertThrows(ValidationException.class, () -> condition("", "x").validate());
        // An unclosed bracket keeps the pattern from compiling, and validate reports that as a
        // ValidationException.
        assertThrows(ValidationException.class, () -> condition("vCenterName", "vc-[").validate());
    }
}
