package com.pelsavio.ds.appcontrol.models;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * M06: on a new policy, application control is turned on with unrecognized software blocked, and
 * the policy's application control page reads both back and links to the policy's events.
 */
class AppControlJobTest {

    private static final String SETTING = "com_pelsavio_ds_appcontrol_settings_configuration_";

    private static boolean chosen(String page, String setting, String value) {
        return Pattern.compile("<select name=\"" + SETTING + setting + "\"((?!</select>).)*<option value=\"" + value + "\" selected=\"selected\"",
                Pattern.DOTALL).matcher(page).find();
    }

    @Test
    void applicationControlIsTurnedOnForAPolicy() throws Exception {
        HttpClient client = RunningManager.signedIn();
        int policyID = RunningManager.addPolicy(client, "M06 Servers", Map.of());
        String screen = "com.pelsavio.ds.appcontrol--AppControl.screen?securityProfileID=" + policyID;
        assertTrue(chosen(RunningManager.get(client, screen).body(), "appControlState", ""));

        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("command", "SAVE");
        fields.put(SETTING + "appControlState", "0");
        fields.put(SETTING + "appControlBlockUnknownSoftware", "0");
        RunningManager.submit(client, screen, fields);

        String page = RunningManager.get(client, screen).body();
        assertTrue(chosen(page, "appControlState", "0"), page);
        assertTrue(chosen(page, "appControlBlockUnknownSoftware", "0"), page);
        assertTrue(page.contains("AppControlEvents.screen?hostFilter=7&amp;hostFilterSecurityProfileID=" + policyID), page);
    }
}
