/*
 * Tests the template runner that turns a rule script with embedded code into text: expression tags
 * are replaced by their value, statement tags control the output, comment tags vanish and all
 * other text, including quotes and backslashes, is copied as it stands.
 */
package com.dranotix.manager.core.enhancedrulescript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EnhancedRulescriptReaderTest
{
    @Test
    void templatesRunTheirCodeAndKeepTheirText() throws Exception
    {
        Map<String, Object> vars = new HashMap<>();
        vars.put("name", "web");
        // Worked trace: the expression 1 + 2 gives 3, the loop emits x twice and name is looked up
        // in vars to give web. The escaped quote and backslash in between survive unchanged.
        String out = EnhancedRulescriptReader.runTemplate("<rule id=\"<%= 1 + 2 %>\">\"\\<% for (int i = 0; i < 2; i++) { %>x<% } %> <%= name %></rule>", vars);
        assertEquals("<rule id=\"3\">\"\\xx web</rule>", out);
    }

    @Test
    void commentsAndPlainTextAreLeftAlone() throws Exception
    {
        assertFalse(EnhancedRulescriptReader.isTemplate("<rule/>"));
        assertTrue(EnhancedRulescriptReader.isTemplate("<% %>"));
        // A comment tag is removed entirely, leaving the newline that follows it.
        assertEquals("a\nb", EnhancedRulescriptReader.runTemplate("a<%-- note --%>\nb", new HashMap<>()));
    }
}
