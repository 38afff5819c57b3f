/*
 * Runs rule script templates against a list of Metadata settings. <%= %> outputs a value, <% %>
 * runs code and <%-- --%> is dropped. The tests check the output text, the line numbers reported
 * for errors, how a missing setting is handled in each mode, and which detection expressions are
 * found in the code parts.
 */
package com.dranotix.commoncore.rulescript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotix.commoncore.enhancedrulescript.EnhancedRuleScriptUtilities;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Rule script templates run with the rule's settings.
 */
class RuleScriptReaderTest {

    /**
     * t5 contains double quotes, to show they pass into the output unescaped.
     */
    private static final List<Metadata> SETTINGS = Arrays.asList(new Metadata("l5", "-1"), new Metadata("t5", "Failed \"login\""));

    @Test
    void templateIsFilledFromTheSettings() throws Exception {
        // l5 is "-1", so the ternary outputs "7"; t5 is not empty, so the description element is
        // written; the comment leaves nothing.
        String script = "<rule level=\"<%= metadata.l5.equals(\"-1\") ? \"7\" : metadata.l5 %>\">\n"
                + "<% if (metadata.t5.length() > 0) { %><description><%= metadata.t5 %></description><% } %>\n"
                + "<%-- a comment --%></rule>";
        assertTrue(RuleScriptUtilities.containsRulescript(script));
        String out = RuleScriptReader.parse(script, SETTINGS, true, null);
        // The newlines after each closing scriptlet tag stay in the output.
        assertEquals("<rule level=\"7\">\n<description>Failed \"login\"</description>\n</rule>", out);
        // Text without scripts comes back unchanged.
        assertEquals("plain", RuleScriptReader.parse("plain", SETTINGS, true, null));
    }

    @Test
    void missingSettingsAndErrorsGiveTheLine() {
        String script = "<a>\n<b>\n<%= metadata.nothere %></b></a>";
        RuleScriptException e = assertThrows(RuleScriptException.class, () -> RuleScriptReader.parse(script, SETTINGS, true, null));
        assertEquals(3, e.getLineNumber());
        RuleScriptException bad = assertThrows(RuleScriptException.class,
                () -> RuleScriptReader.parse("<a>\n<% int x = ; %></a>", SETTINGS, false, null));
        assertEquals(2, bad.getLineNumber());
    }

    @Test
    void lenientModeReadsMissingSettingsAsEmpty() throws Exception {
        // In lenient mode the missing setting prints as empty, leaving "[]".
        assertEquals("[]", RuleScriptReader.parse("[<%= metadata.nothere %>]", SETTINGS, false, null));
    }

    @Test
    void calledDetectionExpressionsAreFoundInCodeOnly() throws Exception {
        // The "InText" call is plain template text, not code. The space before "Version" must
        // still be matched.
        String template = "engine.call(\"InText\") <% if (engine.call(\"IsWindows\")) { %>x<% } %><%= engine.call( \"Version\", 1) %>";
        assertTrue(EnhancedRuleScriptUtilities.callsDetectionExpressions(template));
        assertFalse(EnhancedRuleScriptUtilities.callsDetectionExpressions("engine.call(\"InText\") only text"));
        String code = EnhancedRuleScriptUtilities.jspToJava(template);
        // Only the calls in code parts are found, so "InText" is missing from both results.
        assertEquals(new LinkedHashSet<>(Arrays.asList("IsWindows", "Version")), EnhancedRuleScriptUtilities.getCalledExpressions(code));
        assertEquals(new LinkedHashSet<>(Arrays.asList("IsWindows", "Version")), EnhancedRuleScriptUtilities.getCalledExpressionsDeep(code, null, null));
    }
}
