/*
 * Unit tests for three static rules of the detection engine. They cover how
 * HostExecutionContext.effectiveMode resolves a mode from a base value and two overrides, which
 * mode RecommendationModeUpdater.newMode gives an element, and when DetectionEngineFactory.matches
 * accepts a value against an optional ExpectedResult. Each test calls the static methods directly,
 * with no setup and no shared state.
 */
package com.dranotix.manager.core.detectionengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotix.commoncore.detectionengine.ExpectedResult;
import com.pelsavio.ds.platform.objects.recommendation.IRecommendationsModeOverride;

import org.junit.jupiter.api.Test;

class DetectionEngineRulesTest
{
    /**
     * Builds a minimal override in which only the mode varies. The object ID is fixed at 1 and the
     * host and security profile IDs are null, so any difference in a result comes from the mode
     * alone.
     */
    private static IRecommendationsModeOverride override(Integer mode)
    {
        return new IRecommendationsModeOverride()
        {
            public Integer getObjectID()
            {
                return 1;
            }

            public Integer getHostID()
            {
                return null;
            }

            public Integer getSecurityProfileID()
            {
                return null;
            }

            public Integer getRecommendationsMode()
            {
                return mode;
            }
        };
    }

    @Test
    void theComputersOverrideWinsOverThePolicysAndNullChangesNothing()
    {
        // With both overrides null the base mode passes through. The third call shows that when
        // both overrides carry a mode, the third argument's value wins (1 over 2). The last call
        // shows that an override with a null mode is skipped, which leaves the base value of 2.
        assertEquals(1, HostExecutionContext.effectiveMode(1, null, null));
        assertEquals(2, HostExecutionContext.effectiveMode(1, override(2), null));
        assertEquals(1, HostExecutionContext.effectiveMode(0, override(2), override(1)));
        assertEquals(2, HostExecutionContext.effectiveMode(2, override(null), override(null)));
    }

    @Test
    void elementsNamedByRulesAreRecommendableUnlessIgnored()
    {
        // Traced cases: a current value of 0 named by a rule becomes MODE_ON, and one not named
        // becomes MODE_NOT_RECOMMENDABLE. With the third argument true the result is
        // MODE_NOT_RECOMMENDABLE even when the element is named, and a current value of 2 stays
        // MODE_IGNORED.
        assertEquals(RecommendationModeUpdater.MODE_ON, RecommendationModeUpdater.newMode(0, true, false));
        assertEquals(RecommendationModeUpdater.MODE_NOT_RECOMMENDABLE, RecommendationModeUpdater.newMode(1, false, false));
        assertEquals(RecommendationModeUpdater.MODE_NOT_RECOMMENDABLE, RecommendationModeUpdater.newMode(1, true, true));
        assertEquals(RecommendationModeUpdater.MODE_IGNORED, RecommendationModeUpdater.newMode(2, true, false));
    }

    @Test
    void conditionsMatchTheirExpectedResult()
    {
        // With no ExpectedResult a value matches when it is Boolean.TRUE or any other non-null
        // object, so only FALSE and null fail.
        assertTrue(DetectionEngineFactory.matches(Boolean.TRUE, null));
        assertFalse(DetectionEngineFactory.matches(Boolean.FALSE, null));
        assertTrue(DetectionEngineFactory.matches("x", null));
        assertFalse(DetectionEngineFactory.matches(null, null));

        ExpectedResult expectNull = new ExpectedResult();
        expectNull.setExpectNull();
        assertTrue(DetectionEngineFactory.matches(null, expectNull));
        assertFalse(DetectionEngineFactory.matches("x", expectNull));

        ExpectedResult expectFalse = new ExpectedResult();
        expectFalse.setExpectBoolean(Boolean.FALSE);
        assertTrue(DetectionEngineFactory.matches(Boolean.FALSE, expectFalse));
        // An expected boolean also matches its text form, so the string "false" counts as FALSE,
        // while null does not match.
        assertTrue(DetectionEngineFactory.matches("false", expectFalse));
        assertFalse(DetectionEngineFactory.matches(null, expectFalse));
    }
}
