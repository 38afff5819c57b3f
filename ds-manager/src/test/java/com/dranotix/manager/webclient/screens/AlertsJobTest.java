/*
 * Signs in, checks that the alert configuration screen lists alert types 2 and 4, then saves new
 * properties for type 4 and reads its screen back to confirm that the radio, option and checkbox
 * now show the saved values. The one client from RunningManager.signedIn is used for every
 * request, so all of them share its sign-in.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * The alert configuration lists the alert types the core installs, and the properties of one
 * alert type are saved and read back; the alerts list answers.
 */
class AlertsJobTest {

    @Test
    void alertTypePropertiesAreSavedAndReadBack() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String configuration = RunningManager.get(client, "AlertConfiguration.screen").body();
        // agent offline (2) and agent clock change (4) are core alert types
        assertTrue(configuration.contains("data-id=\"2\""), configuration);
        assertTrue(configuration.contains("data-id=\"4\""), configuration);

        String screen = "AlertTypeProperties.screen?alertTypeID=4";
        String before = RunningManager.get(client, screen).body();
        // Precondition: type 4 must start with alerting on, so the later alertOn_false check shows
        // that the save changed it.
        assertTrue(before.contains("id=\"alertOn_true\" value=\"true\" checked"), before);
        // LinkedHashMap keeps the fields in the order they are put, with command first.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("command", "SAVE");
        fields.put("alertOn", "false");
        fields.put("severity", "1");
        fields.put("notifyStart", "true");
        fields.put("notifyChange", "true");
        fields.put("notifyEnd", "false");
        assertEquals(200, RunningManager.submit(client, screen, fields).statusCode());

        String after = RunningManager.get(client, screen).body();
        assertTrue(after.contains("id=\"alertOn_false\" value=\"false\" checked"), after);
        // The severity posted as 1 must come back as the selected option.
        assertTrue(after.contains("<option value=\"1\" selected"), after);
        assertTrue(after.contains("id=\"notifyChange\" checked"), after);

        // The alerts list is only checked to answer with status 200.
        assertEquals(200, RunningManager.get(client, "AlertsList.screen").statusCode());
    }
}
