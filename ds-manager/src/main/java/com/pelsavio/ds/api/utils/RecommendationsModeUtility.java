package com.pelsavio.ds.api.utils;

import com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule;

import java.util.Arrays;

public final class RecommendationsModeUtility {

    private RecommendationsModeUtility() {
        throw new IllegalStateException("RecommendationsModeUtility class cannot be instantiated.");
    }

    // Note: these are the only RecommendationsModes that are valid for a customer to attempt to set
    private static final LogInspectionRule.RecommendationsMode[] VALID_RECOMMENDATION_MODES = {LogInspectionRule.RecommendationsMode.ENABLED, LogInspectionRule.RecommendationsMode.IGNORED};

    /**
     * Accepts only the raw values 1 and 2. Any other int, including 0 and negatives, is rejected.
     */
    public static boolean isValidMode(int mode) {
        return mode == 1 || mode == 2;
    }

    /**
     * Gives the lower-cased list that Arrays.toString builds, in brackets and separated by commas,
     * for use in error text.
     */
    public static String getValidModesString() {
        return Arrays.toString(RecommendationsModeUtility.VALID_RECOMMENDATION_MODES).toLowerCase();
    }

}
