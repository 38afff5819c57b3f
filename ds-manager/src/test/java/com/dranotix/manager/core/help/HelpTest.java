/*
 * Tests the help-page text processing: removing elements that carry a hidden class, writing CSS
 * that hides blocks by attribute value, reducing HTML to keyword text, and scoring search hits.
 */
package com.dranotix.manager.core.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class HelpTest
{
    @Test
    void hiddenBlocksAreRemovedWithTheirNestedElements()
    {
        // The div holds a nested div and trailing text, so removal must find the matching close
        // tag rather than the first one. The cv_mt token must not catch cv_not_mt, and class
        // attributes in single and in double quotes are both matched.
        String html = "<p>a</p><div class=\"x cv_mt\"><div>inner</div>tail</div><p class='cv_not_mt'>b</p><p>c</p>";
        assertEquals("<p>a</p><p class='cv_not_mt'>b</p><p>c</p>", Help.removeElementsWithClass(html, Arrays.asList("cv_mt")));
        assertEquals("<p>a</p><div class=\"x cv_mt\"><div>inner</div>tail</div><p>c</p>",
                        Help.removeElementsWithClass(html, Arrays.asList("cv_not_mt")));
    }

    @Test
    void theCssHidesTheBlocksOfTheOtherValue()
    {
        Map<String, Boolean> attributes = new LinkedHashMap<>();
        attributes.put("mt", Boolean.TRUE);
        attributes.put("bad name", Boolean.TRUE);
        // The base CSS is kept as a prefix. With mt set to TRUE the generated rule hides the
        // cv_not_mt blocks, and a name containing a space is left out of the CSS.
        String css = Help.createHelpVisibilityCSS("body{}", attributes);
        assertTrue(css.startsWith("body{}"));
        assertTrue(css.contains(".cv_not_mt { display: none !important; }"));
        assertTrue(!css.contains("bad name"));
        // With the value false the hidden class is cv_mt, the mirror of the TRUE case above.
        assertEquals("cv_mt", Help.hiddenClass("mt", false));
    }

    @Test
    void keywordStringDropsTagsScriptsAndEntities()
    {
        // Script content and HTML comments disappear together with their tags, and the &amp;
        // entity is decoded to &.
        assertEquals(" Hello & bye ", Help.keywordAString("<script>x()</script><b>Hello</b> &amp; <!-- c -->bye<br/>"));
    }

    @Test
    void searchScoresCountTitleHitsMoreAndNeedEveryWord()
    {
        // The comma is not kept as part of a word, so the phrase splits into two words.
        Set<String> words = HelpSearcher.splitWords("Firewall, rules");
        assertEquals(2, words.size());
        assertEquals(0, HelpSearcher.score(words, "Firewall", "no match here"));
        // Every search word must appear somewhere, or the score is 0. A title hit adds
        // TITLE_WEIGHT and each body occurrence adds 1, so two "rules" in the body give +2. Body
        // matching ignores case, which gives +1 for "firewall" and +1 for "rules".
        assertEquals(HelpSearcher.TITLE_WEIGHT + 2, HelpSearcher.score(words, "Firewall", "rules and rules"));
        assertEquals(HelpSearcher.TITLE_WEIGHT + 1 + 1, HelpSearcher.score(words, "Firewall", "firewall rules"));
    }
}
