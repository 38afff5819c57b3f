package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * S09: the AWS, Azure and vCloud account wizards. The clouds are outside services, so the parts
 * that run locally are tested: the vCloud wizard reports an unreachable endpoint, and the AWS and
 * Azure wizards refuse blank credentials before they call out.
 */
class CloudAccountsJobTest {

    private static final String ERROR = "<div id=\"message\" class=\"alert-message error\">";

    @Test
    void vCloudWizardRefusesAnUnreachableEndpoint() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("command", "NEXTORFINISH");
        fields.put("cloudProviderUserId", "admin@org");
        fields.put("cloudProviderUserPassword", "secret");
        fields.put("cloudProviderEndpoint", "https://127.0.0.1:1");
        Map<String, String> connecting = RunningManager.hiddenFields(RunningManager.submit(client, "CloudProviderVCloudWizard.screen", fields).body());
        assertEquals("1", connecting.get("step"));

        RunningManager.awaitProgress(client, connecting.get("guid"));
        connecting.put("command", "NEXTORFINISH");
        String page = RunningManager.post(client, "CloudProviderVCloudWizard.screen", connecting).body();
        assertEquals("0", RunningManager.hiddenFields(page).get("step"));
        assertTrue(page.contains(ERROR + "error.unableToEstablishCloudProviderConnectionClientIssue"), page);
    }

    @Test
    void amazonWizardRefusesABlankAccessKey() throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("command", "NEXTORFINISH");
        fields.put("credentialType", "0");
        fields.put("cloudProviderAccessKey", "");
        fields.put("cloudProviderSecretKey", "secret");
        String page = RunningManager.submit(RunningManager.signedIn(), "CloudProviderAmazonWizard.screen", fields).body();
        assertEquals("ChooseConnectionMethod", RunningManager.hiddenFields(page).get("page"));
        assertTrue(page.contains(ERROR + "error.cloudProvider.accessKeyNotBlank"), page);
    }

    @Test
    void azureWizardRefusesABlankDirectoryID() throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("command", "NEXTORFINISH");
        fields.put("displayName", "Azure account");
        fields.put("azureAdID", "");
        String page = RunningManager.submit(RunningManager.signedIn(), "CloudProviderAzureWizard.screen", fields).body();
        assertEquals("0", RunningManager.hiddenFields(page).get("step"));
        assertTrue(page.contains(ERROR + "error.cloudProvider.azureAdIDNotBlank"), page);
    }
}
