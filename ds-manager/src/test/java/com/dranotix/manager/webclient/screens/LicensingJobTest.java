package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * Licensing and extensions. No activation code is made here: a code that is not genuine is
 * refused by the code's own rules, and the license list stays without codes (its update, which
 * asks the outside license server, stays off); the extension manager lists the started plug-ins.
 */
class LicensingJobTest {

    @Test
    void anActivationCodeThatIsNotGenuineIsRefused() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, "NewActivationCodeWizard.screen").body());
        form.put("command", "NEXTORFINISH");
        form.put("ACType", "0");
        String[] parts = { "AP12AB", "CDEF34", "GH56IJ", "KL78MN", "OP90QR", "ST12UV", "WXYZ12" };
        for (int i = 0; i < parts.length; i++) {
            form.put("single_ac" + (i + 1), parts[i]);
        }
        form = RunningManager.hiddenFields(RunningManager.post(client, "NewActivationCodeWizard.screen", form).body());
        assertEquals("Progress", form.get("page"));
        RunningManager.awaitProgress(client, form.get("guid"));
        form.put("command", "NEXTORFINISH");
        form = RunningManager.hiddenFields(RunningManager.post(client, "NewActivationCodeWizard.screen", form).body());
        assertEquals("true", form.get("errors"));
        assertEquals("error.license.1", form.get("summaryErrorMessage").trim());

        String licenses = RunningManager.get(client, "Licenses.screen").body();
        assertTrue(licenses.contains("value=\"licenses.updateInformation\" onclick=\"post('UPDATE','');\" disabled=\"disabled\""), licenses);
    }

    @Test
    void theExtensionManagerListsTheStartedPlugins() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String page = RunningManager.get(client, RunningManager.opener(RunningManager.get(client, "SystemInformation.screen").body(), "ExtensionManager")).body();
        assertTrue(page.matches("(?s).*data-id=\"com.pelsavio.ds.network\".*<td>20\\.0\\.12</td>.*"), page);
        assertTrue(page.contains("data-id=\"com.pelsavio.ds.integrity\""), page);
    }
}
