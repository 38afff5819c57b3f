package com.dranotix.commoncore.rulescript;

/**
 * Helpers for rule content that may hold rule script.
 */
public final class RuleScriptUtilities {

    private RuleScriptUtilities() {
    }

    /** True when the text holds rule script (&lt;% ... %&gt;). */
    public static boolean containsRulescript(String text) {
        return RuleScriptReader.containsRuleScript(text);
    }
}
