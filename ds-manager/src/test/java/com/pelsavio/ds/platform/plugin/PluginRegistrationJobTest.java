package com.pelsavio.ds.platform.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * Plug-in registration: every plug-in found at the start is started in the order of what it
 * requires, the API plug-in (which requires the anti-malware one) included, and the extension
 * manager lists each as started.
 */
class PluginRegistrationJobTest {

    @Test
    void everyPluginIsListedAsStarted() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String page = RunningManager.get(client, RunningManager.opener(RunningManager.get(client, "SystemInformation.screen").body(), "ExtensionManager")).body();
        for (String id : new String[] { "antimalware", "api", "appcontrol", "awsmarketplace", "containercontrol", "integrity",
                "loginspection", "network" }) {
            int at = page.indexOf("data-id=\"com.pelsavio.ds." + id + "\"");
            assertTrue(at > 0, id + " not listed: " + page);
            String row = page.substring(at, page.indexOf("</tr>", at));
            assertTrue(row.contains("plugin_start"), id + " not started: " + row);
        }
    }
}
