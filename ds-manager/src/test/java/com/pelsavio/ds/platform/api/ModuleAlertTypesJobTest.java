/*
 * Checks through the REST API that six module alert type keys appear in the alert-types listing,
 * takes the integrity rule alert's id from that listing, saves that type's properties through the
 * console form, and reads it back through REST to confirm the save.
 */
package com.pelsavio.ds.platform.api;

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
 * Module alert types: the alert types the protection modules install are listed through /rest, and
 * the properties of one of them (integrity rule alert) are saved in the console and read back.
 */
class ModuleAlertTypesJobTest {

    @Test
    void moduleAlertTypesAreListedAndConfigured() throws Exception {
        String sID = RunningManager.restSignIn();
        String types = RunningManager.rest("GET", "alert-types", sID, null).body();
        for (String key : new String[] { "packetFilterAlert", "payloadDriverOffline", "integrityRuleAlert", "logInspectionRuleAlert",
                "appControlApplicationBlocked", "failedBilling" }) {
            // Each key must match the whole quoted name value, so a key that is only a prefix of
            // another would not pass.
            assertTrue(types.contains("\"name\":\"alertTypes.all.alertTypes." + key + ".name\""), key + " not listed: " + types);
        }
        // The pattern expects the id field to come right before the name field within the same
        // JSON object.
        Matcher m = Pattern.compile("\\{\"id\":(\\d+),\"name\":\"alertTypes.all.alertTypes.integrityRuleAlert.name\"").matcher(types);
        assertTrue(m.find(), types);
        String id = m.group(1);

        HttpClient client = RunningManager.signedIn();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("command", "SAVE");
        fields.put("alertOn", "true");
        fields.put("severity", "1");
        fields.put("notifyStart", "true");
        fields.put("notifyChange", "true");
        fields.put("notifyEnd", "true");
        // A 200 status only shows that the page answered; the REST read-back below shows the save
        // took effect.
        assertEquals(200, RunningManager.submit(client, "AlertTypeProperties.screen?alertTypeID=" + id, fields).statusCode());

        String type = RunningManager.rest("GET", "alert-types/" + id, sID, null).body();
        // The severity posted as 1 is expected to read back as critical.
        assertTrue(type.contains("\"severity\":\"critical\"") && type.contains("\"notifyEnd\":true"), type);
    }
}
