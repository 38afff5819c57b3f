package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * S19: the security updates screens. The relays fetch the updates from the update servers, and no
 * relay runs here, so the part that runs locally is tested: the screen shows that there are no
 * relays, and the rule, pattern and component update wizards end with their own "no relays"
 * message.
 */
class SecurityUpdatesJobTest {

    @Test
    void securityUpdatesScreenShowsThatNoRelayIsThere() throws Exception {
        String page = RunningManager.get(RunningManager.signedIn(), "SecurityUpdates.screen").body();
        assertTrue(page.contains("securityUpdates.relay.noRelays"), page);
    }

    @Test
    void ruleDownloadWizardReportsThatNoRelayCanDownload() throws Exception {
        assertEquals("downloadRulesWizard.error.noRelays", summary("DownloadRulesWizard.screen"));
    }

    @Test
    void patternDownloadWizardReportsThatNoRelayCanDownload() throws Exception {
        assertEquals("downloadPatternsWizard.error.noRelays", summary("DownloadPatternsWizard.screen"));
    }

    @Test
    void componentUpdateWizardReportsThatNoRelayCanUpdate() throws Exception {
        assertEquals("error.iau.noRelayToUpdate", summary("ComponentUpdateWizard.screen"));
    }

    /**
     * Starts the wizard, waits for its relay update and returns the first line of its result page.
     */
    private static String summary(String wizard) throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> start = RunningManager.hiddenFields(RunningManager.get(client, wizard).body());
        start.put("command", "NEXTORFINISH");
        Map<String, String> progress = RunningManager.hiddenFields(RunningManager.post(client, wizard, start).body());
        RunningManager.awaitProgress(client, progress.get("guid"));
        progress.put("command", "NEXTORFINISH");
        return RunningManager.post(client, wizard, progress).body().replaceFirst("(?s).*?</h1>.*?<p>([^<]*)</p>.*", "$1");
    }
}
