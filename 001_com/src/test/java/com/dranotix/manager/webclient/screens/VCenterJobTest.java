package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * S10: the vCenter wizard checks the server it is given. No vCenter runs here, so the part that
 * runs locally is tested: the check reports the unreachable server and the wizard goes back to
 * its first step.
 */
class VCenterJobTest {

    @Test
    void wizardRefusesAnUnreachableVCenter() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("command", "NEXTORFINISH");
        fields.put("name", "Unreachable vCenter");
        fields.put("serverType", "1");
        fields.put("serverAddrexx", "127.0.0.1");
        fields.put("serverPort", "1");
        fields.put("serverAcct", "administrator@vsphere.local");
        fields.put("serverPass", "secret");
        Map<String, String> checking = RunningManager.hiddenFields(RunningManager.submit(client, "VirtualWizard.screen", fields).body());
        assertEquals("1", checking.get("step"));

        RunningManager.awaitProgress(client, checking.get("guid"));
        checking.put("command", "NEXTORFINISH");
        String page = RunningManager.post(client, "VirtualWizard.screen", checking).body();
        assertEquals("0", RunningManager.hiddenFields(page).get("step"));
        assertTrue(page.contains("<div id=\"message\" class=\"alert-message error\">error.unableToEstablishVirtualConnection"), page);
    }
}
