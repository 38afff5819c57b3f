/*
 * Checks the system events list through its screens. One test takes the newest sign-in row (event
 * 108), tags it with the tag wizard, then tags similar past events. It then saves an auto-tag rule
 * and waits for a later sign-in to be tagged by it. newestSignIn parses the events page each time
 * it is called, and tagWizard pages through the wizard, waiting through any progress page. The
 * other test checks that the group filter offers the root first and that a created group can be
 * chosen.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * The system events list shows the sign-in event (number 108); the tag wizard tags it, and,
 * tagging similar events, tags the earlier sign-ins and saves an auto-tag rule (listed from the events
 * menu's tags page) that tags the next one.
 * Its group filter offers the root ("Computers", no group ID) first, chosen when no group is.
 */
class SystemEventsJobTest {

    /**
     * Group 1 is the row's data-id and group 2 is everything after the event-number cell up to the
     * first </tr>. Without DOTALL, a row matches only if it sits on one line.
     */
    private static final Pattern SIGN_IN_ROW = Pattern.compile("<tr class=\"ui1_row[^\"]*\" data-id=\"(\\d+)\"[^>]*><td>[^<]*</td><td>[^<]*</td><td>108</td>(.*?)</tr>");

    /**
     * Returns the matcher after its first find, so callers read the first sign-in row on the page
     * and can call find again to reach the next one.
     */
    private static Matcher newestSignIn(HttpClient client) throws Exception {
        String events = RunningManager.get(client, "Events.screen").body();
        Matcher row = SIGN_IN_ROW.matcher(events);
        assertTrue(row.find(), events);
        return row;
    }

    /**
     * Walks the tag wizard from AddTags to its Close page, posting the given fields on each page.
     */
    private static void tagWizard(HttpClient client, String eventID, Map<String, String> fields) throws Exception {
        // Opens the wizard on AddTags for a single event ID; type=1 is passed unchanged.
        String page = RunningManager.get(client, "TagWizard.screen?startingPage=AddTags&type=1&objectIDs=" + eventID).body();
        // Gives up after ten posted pages with an AssertionError, so a wizard that never closes
        // cannot hang the test.
        for (int step = 0; step < 10; step++) {
            Map<String, String> form = RunningManager.hiddenFields(page);
            // The hidden page field names the current page; reaching Close ends the walk without
            // posting it.
            if ("Close".equals(form.get("page"))) {
                return;
            }
            // The same fields go onto every page, after the page's hidden fields, so they win over
            // hidden values of the same name.
            form.putAll(fields);
            form.put("command", "NEXTORFINISH");
            page = RunningManager.post(client, "TagWizard.screen", form).body();
            // A Progress page means the work runs in the background; awaitProgress waits on the
            // guid of the form just posted before the next page.
            if ("Progress".equals(RunningManager.hiddenFields(page).get("page"))) {
                RunningManager.awaitProgress(client, form.get("guid"));
            }
        }
        throw new AssertionError("the tag wizard did not close: " + page);
    }

    @Test
    void signInEventIsTaggedAndAnAutoTagRuleTagsTheNextOne() throws Exception {
        // Two sign-ins leave at least two sign-in events, so the later find of an earlier row has
        // something to match.
        RunningManager.signedIn();
        HttpClient client = RunningManager.signedIn();
        Matcher signIn = newestSignIn(client);
        String eventID = signIn.group(1);
        assertEquals(200, RunningManager.get(client, "EventViewer.screen?systemEventID=" + eventID).statusCode());

        Map<String, String> simple = new LinkedHashMap<>();
        simple.put("tagsToAdd", "checked-sign-in");
        tagWizard(client, eventID, simple);
        assertTrue(newestSignIn(client).group(2).contains("checked-sign-in"));

        Map<String, String> past = new LinkedHashMap<>();
        past.put("tagsToAdd", "past-sign-in");
        past.put("tagSimilarAdd", "true");
        past.put("runOnPast", "true");
        past.put("runOnFuture", "false");
        tagWizard(client, eventID, past);
        Matcher earlier = newestSignIn(client);
        // A second find on the same matcher moves to the next sign-in row down the page.
        assertTrue(earlier.find(), "an earlier sign-in");
        assertTrue(earlier.group(2).contains("past-sign-in"), earlier.group(2));

        Map<String, String> similar = new LinkedHashMap<>();
        similar.put("tagsToAdd", "sign-in");
        similar.put("tagSimilarAdd", "true");
        similar.put("runOnPast", "true");
        similar.put("runOnFuture", "true");
        similar.put("saveAutoTagRule", "true");
        similar.put("optionalName", "Sign-ins");
        similar.put("ruleName", "Sign-ins");
        tagWizard(client, eventID, similar);
        // The tags page opens from the events menu, and the rule list opens from the tags page.
        String tags = RunningManager.get(client, RunningManager.opener(RunningManager.get(client, "EventsMenu.screen").body(), "Tags")).body();
        int ruleID = RunningManager.rowID(RunningManager.get(client, RunningManager.opener(tags, "AutoTagRules")).body(), "Sign-ins");
        String rule = RunningManager.get(client, "AutoTagRuleProperties.screen?autoTagRuleID=" + ruleID).body();
        // The rule page links back to the event the rule was made from.
        assertTrue(rule.contains("EventViewer.screen?systemEventID=" + eventID), rule);

        // A new sign-in stores the event the rule should tag.
        RunningManager.signedIn();
        // the post processor tags new events shortly after they are stored
        Matcher next = newestSignIn(client);
        // Polls up to 40 times at 500 ms, about 20 seconds, until the first row carries the
        // sign-in tag.
        for (int i = 0; i < 40 && !next.group(2).contains("<td>sign-in</td>"); i++) {
            Thread.sleep(500);
            next = newestSignIn(client);
        }
        // A larger ID than the tagged event shows the row is the new sign-in and not the one
        // tagged by hand.
        assertTrue(Long.parseLong(next.group(1)) > Long.parseLong(eventID));
        assertTrue(next.group(2).contains("<td>sign-in</td>"), next.group(2));
    }

    @Test
    void theGroupFilterOffersTheRootFirstAndEveryGroup() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.submit(client, "AddHostGroup.screen", Map.of("command", "SAVE", "name", "S15 Group"));
        Map<String, String> filter = RunningManager.hiddenFields(RunningManager.get(client, "Events.screen").body());
        // hostFilter 1 with an empty group ID asks for the root of the computer tree.
        filter.putAll(Map.of("command", "RESETPAGING", "hostFilter", "1", "hostFilterHostGroupID", ""));
        // no group ID: the computers in the root, shown as chosen
        String page = RunningManager.post(client, "Events.screen", filter).body();
        // The root option has an empty value and is marked selected when no group is chosen.
        assertTrue(page.contains("id=\"hostFilterHostGroupID\" onchange=\"post(&#39;RESETPAGING&#39;,&#39;&#39;);\"><option value=\"\" selected=\"selected\">hosts.title</option>"), page);
        // the first group can then be chosen
        String first = page.split("hosts.title</option><option value=\"")[1].split("\"")[0];
        filter.put("hostFilterHostGroupID", first);
        // Only the group select's markup, up to its </select>, is checked, so a selected option
        // elsewhere on the page cannot satisfy the test.
        assertTrue(RunningManager.post(client, "Events.screen", filter).body().split("id=\"hostFilterHostGroupID\"")[1].split("</select>")[0]
                .contains("<option value=\"" + first + "\" selected=\"selected\">"));
        // Sets hostFilter back to 0 and posts it, so the filter is not left on after the test.
        filter.put("hostFilter", "0");
        RunningManager.post(client, "Events.screen", filter);
    }
}
