package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * S08: the directory wizard tries the server it is given. No directory server runs here, so the
 * part that runs locally is tested: the connect step reports the unreachable server and the wizard
 * goes back to its first step.
 */
class DirectorySyncJobTest {

    @Test
    void wizardRefusesAnUnreachableDirectoryServer() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("command", "NEXTORFINISH");
        fields.put("name", "Unreachable directory");
        fields.put("serverAddrexx", "127.0.0.1");
        fields.put("serverPort", "1");
        fields.put("accessMethod", "0");
        Map<String, String> connecting = RunningManager.hiddenFields(RunningManager.submit(client, "DirectoryWizard.screen", fields).body());
        assertEquals("1", connecting.get("step"));

        RunningManager.awaitProgress(client, connecting.get("guid"));
        connecting.put("command", "NEXTORFINISH");
        String page = RunningManager.post(client, "DirectoryWizard.screen", connecting).body();
        assertEquals("0", RunningManager.hiddenFields(page).get("step"));
        assertTrue(page.contains("<div id=\"message\" class=\"alert-message error\">error.unableToEstablishDirectoryConnection"), page);
    }

    @Test
    void wizardRefusesADirectoryWithoutAName() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("command", "NEXTORFINISH");
        fields.put("name", "");
        fields.put("serverAddrexx", "127.0.0.1");
        fields.put("serverPort", "389");
        fields.put("accessMethod", "0");
        String page = RunningManager.submit(client, "DirectoryWizard.screen", fields).body();
        assertEquals("0", RunningManager.hiddenFields(page).get("step"));
        assertTrue(page.contains("<div id=\"message\" class=\"alert-message error\">error.nameCannotBeBlank"), page);
    }
}
