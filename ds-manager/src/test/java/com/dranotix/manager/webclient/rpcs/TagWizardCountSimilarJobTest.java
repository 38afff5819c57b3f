/*
 * Adds two computers so that the Events screen holds two computer-created events, then takes the
 * data-id of the second computer's event. It opens the tag wizard on that event to get the
 * wizard's guid. It then asks TagWizardCountSimilar.rpc to count similar events three ways: by
 * kind alone, which gives the plural message; by kind and target, which gives the singular one;
 * and with no property set, which gives the cannot-calculate message.
 */
package com.dranotix.manager.webclient.rpcs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.core.tagging.TaggingStatics;
import com.dranotix.manager.start.RunningManager;

/**
 * Tag wizard: the count of events similar to the selected one, by the property sets chosen.
 */
class TagWizardCountSimilarJobTest {

    @Test
    void similarEventsAreCounted() throws Exception {
        HttpClient client = RunningManager.signedIn();
        // Two computers added make two events of one kind (computer created).
        RunningManager.addComputer(client, "s-tag-1.example.invalid");
        RunningManager.addComputer(client, "s-tag-2.example.invalid");
        // Each ((?!</tr>).)* piece may not cross a row end, so the captured id belongs to the row
        // where both the title and the host name match, not to an earlier row.
        Matcher event = Pattern.compile("data-id=\"(\\d+)\"((?!</tr>).)*titles\\.hostCreated<((?!</tr>).)*>s-tag-2\\.example\\.invalid<", Pattern.DOTALL)
                .matcher(RunningManager.get(client, "Events.screen").body());
        assertTrue(event.find(), "no event of the computer");

        int type = TaggingStatics.TYPE_SYSTEM_EVENT;
        String wizard = RunningManager.get(client, "TagWizard.screen?startingPage=AddTags&type=" + type + "&objectIDs=" + event.group(1)).body();
        // The seq value is echoed back in the reply's Message element, and the first check expects
        // it there as seq="3".
        String rpc = "TagWizardCountSimilar.rpc?hostFilter=0&seq=3&type=" + type + "&guid=" + RunningManager.hiddenFields(wizard).get("guid");

        String byKind = RunningManager.get(client, rpc + "&propertySets=event").body();
        assertTrue(byKind.contains("<Message seq=\"3\">tagging.calculatedSimilarObjectsPlural</Message>"), byKind);
        String byKindAndTarget = RunningManager.get(client, rpc + "&propertySets=event,target").body();
        // Adding target leaves only the selected event's own match among the two events of one
        // kind, so the singular message is expected.
        assertTrue(byKindAndTarget.contains(">tagging.calculatedSimilarObjectsSingle<"), byKindAndTarget);
        String none = RunningManager.get(client, rpc + "&propertySets=").body();
        assertTrue(none.contains(">all.tagging.cantCalculateSimilarProperties<"), none);
    }
}
