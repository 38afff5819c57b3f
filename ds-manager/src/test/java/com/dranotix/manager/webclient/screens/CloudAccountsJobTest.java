package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * The AWS, Azure and vCloud account wizards. The clouds are outside services, so the parts
 * that run locally are tested: the vCloud wizard (opened from the Computers menu) reports an
 * unreachable endpoint, and the AWS and Azure wizards refuse blank credentials before they call out.
 * A vCloud account, added while a small vCloud of the test answers, is synced by its cloud thread
 * once that vCloud is gone; the menu's Properties opens its properties, and an AWS account's. A
 * Google Cloud connector (its rows made by the test, Google being out of reach) is removed from the
 * Computers menu with its group.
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
        String wizard = RunningManager.opener(RunningManager.get(client, "ComputersMenu.screen").body(), "CloudProviderVCloudWizard");
        Map<String, String> connecting = RunningManager.hiddenFields(RunningManager.submit(client, wizard, fields).body());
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

    /** The account's cloud thread runs in this JVM, the program's. */
    private static boolean cloudThreadRuns(String cloudID) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().matches("cloud thread \\d+/" + cloudID));
    }

    /**
     * The wizard saves the account with its real-time flag on and, at its close, sends
     * RESTART_CLOUD_THREAD: the account's cloud thread syncs it, and the vCloud being gone by then,
     * the sync's error is recorded in the account's status (1, connection failed). Turning the flag
     * off on the account's properties page (which shows no AWS partition for it) stops the thread;
     * the account is then removed.
     */
    @Test
    void realTimeSynchronizationRecordsTheSyncErrorUntilTurnedOff() throws Exception {
        HttpServer vCloud = RunningManager.startVCloud("RT");
        HttpClient client = RunningManager.signedIn();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("command", "NEXTORFINISH");
        fields.put("cloudProviderUserId", "admin@rt");
        fields.put("cloudProviderUserPassword", "secret");
        fields.put("cloudProviderEndpoint", "http://127.0.0.1:" + vCloud.getAddress().getPort());
        String wizard = RunningManager.opener(RunningManager.get(client, "ComputersMenu.screen").body(), "CloudProviderVCloudWizard");
        Map<String, String> form = RunningManager.formFields(RunningManager.submit(client, wizard, fields).body());
        // 1 connecting, 2 preview, 3 import, 4 results (closing it restarts the cloud threads)
        for (String awaited : new String[] { "1", "2", "3", "4" }) {
            assertEquals(awaited, form.get("step"));
            if (awaited.equals("1") || awaited.equals("3")) {
                RunningManager.awaitProgress(client, form.get("guid"));
            }
            if (awaited.equals("4")) {
                vCloud.stop(0);
            }
            form.put("command", "NEXTORFINISH");
            form = RunningManager.formFields(RunningManager.post(client, "CloudProviderVCloudWizard.screen", form).body());
        }
        Matcher group = Pattern.compile("\"name\":\"VMware vCloud - admin@rt\"[^}]*\"cloudID\":(\\d+),\"ID\":(\\d+)")
                .matcher(RunningManager.api("GET", "computergroups", RunningManager.apiSignIn(), null).body());
        assertTrue(group.find());
        String cloudID = group.group(1);
        // the status is read as the rows that an update keeping it matches
        int failed = 0;
        for (int i = 0; i < 30 && failed == 0; i++) {
            Thread.sleep(1000);
            failed = RunningManager.updateDatabase("UPDATE clouds SET Status = Status WHERE CloudID = ? AND Status = 1", Integer.valueOf(cloudID));
        }
        assertEquals(1, failed);
        assertTrue(cloudThreadRuns(cloudID));

        // the properties, from the Computers menu's Properties, which opens them for an account's own group
        String menu = RunningManager.get(client, "ComputersMenu.screen").body();
        Matcher branch = Pattern.compile("indexOf\\('(\\w+)'\\) == 0[^{]*\\{\\s+windowOpen\\('CloudProviderProperties\\.screen").matcher(menu);
        assertTrue(branch.find() && menu.contains("id=\"menu_" + branch.group(1) + group.group(2) + "_text\""), menu);
        String page = RunningManager.get(client, RunningManager.opener(menu, "CloudProviderProperties") + group.group(2)).body();
        assertFalse(page.contains("cloudProviderProperties.partition"), page); // AWS accounts only
        Map<String, String> properties = RunningManager.formFields(page);
        assertEquals("true", properties.remove("realTimeSyncTaskFlag"));
        properties.put("command", "SAVE");
        String saved = RunningManager.post(client, "CloudProviderProperties.screen", properties).body();
        assertFalse(saved.contains(ERROR), saved);
        for (int i = 0; i < 20 && cloudThreadRuns(cloudID); i++) {
            Thread.sleep(1000);
        }
        assertFalse(cloudThreadRuns(cloudID));
        assertEquals(200, RunningManager.rest("DELETE", "cloudaccounts/" + cloudID + "?sID=" + RunningManager.restSignIn(), null, null).statusCode());
    }

    /** An AWS account (its rows made by the test, AWS being out of reach) has its properties opened from the Computers menu. */
    @Test
    void anAwsAccountsPropertiesOpenFromTheComputersMenu() throws Exception {
        RunningManager.updateDatabase("INSERT INTO amazonaccounts (customeraccountid, awsalias, credentialtype, accesskey, secretkey, crossaccountrolearn,"
                + " externalid, regionoverride, workspacesenabled, lastsynctime) VALUES (?, ?, 0, '', '', '', '', '', false, now())", "123456789012", "s09-aws");
        RunningManager.updateDatabase("INSERT INTO hostgroups (name, description, directoryid, virtualid, virtualtype, virtualname, cloudtype, cloudid,"
                + " cloudhosttype, amazonaccountid, amazonaccountsynchronizable, amazonregionid, amazonvpcid, amazonsubnetid, amazonworkspacesid,"
                + " amazondirectoryid, externally, externalid) SELECT ?, '', 0, 0, 0, '', 0, 0, 0, amazonaccountid, true, 0, 0, 0, 0, 0, false, ''"
                + " FROM amazonaccounts WHERE awsalias = ?", "S09 AWS", "s09-aws");
        HttpClient client = RunningManager.signedIn();
        String menu = RunningManager.get(client, "ComputersMenu.screen").body();
        Matcher item = Pattern.compile("id=\"menu_(\\w+?)(\\d+)_text\"[^>]*>S09 AWS<").matcher(menu);
        Matcher branch = Pattern.compile("indexOf\\('(\\w+)'\\) == 0[^{]*\\{\\s+windowOpen\\('AmazonAccountProperties\\.screen").matcher(menu);
        assertTrue(item.find() && branch.find() && item.group(1).equals(branch.group(1)), menu);
        String page = RunningManager.get(client, RunningManager.opener(menu, "AmazonAccountProperties") + item.group(2)).body();
        assertTrue(page.contains("value=\"S09 AWS\"") && page.contains(">123456789012<"), page);
        RunningManager.updateDatabase("DELETE FROM hostgroups WHERE name = ?", "S09 AWS");
        RunningManager.updateDatabase("DELETE FROM amazonaccounts WHERE awsalias = ?", "s09-aws");
    }

    @Test
    void aConnectorIsRemovedFromTheComputersMenu() throws Exception {
        RunningManager.updateDatabase("INSERT INTO googleconnectors (name, serviceaccount, projectid, clientemail, privatekeyid)"
                + " VALUES ('S09 GCP', '', 'p1', 'a@p1.iam.gserviceaccount.com', 'k1')");
        RunningManager.updateDatabase("INSERT INTO hostgroups (name, description, directoryid, virtualid, virtualtype, virtualname, cloudtype, cloudid,"
                + " cloudhosttype, amazonaccountsynchronizable, amazonregionid, amazonvpcid, amazonsubnetid, amazonworkspacesid, amazondirectoryid,"
                + " externally, externalid) VALUES ('S09 GCP', '', 0, 0, 0, '', 4, 0, 0, false, 0, 0, 0, 0, 0, false, '')");
        // the connector's top group: Google (100), its service account (1) with the connector's ID
        RunningManager.updateDatabase("INSERT INTO connectorhostgroups (hostgroupid, connectortype, connectorresourcetype, connectorresourceid, displayname)"
                + " SELECT hostgroupid, 100, 1, (SELECT googleconnectorid FROM googleconnectors WHERE name = 'S09 GCP'), name FROM hostgroups WHERE name = 'S09 GCP'");
        HttpClient client = RunningManager.signedIn();
        String menu = RunningManager.get(client, "ComputersMenu.screen").body();
        Matcher item = Pattern.compile("id=\"menu_(connectorRootFolder_\\w+?)_text\"[^>]*>S09 GCP<").matcher(menu);
        assertTrue(item.find(), menu);
        Map<String, String> form = RunningManager.hiddenFields(menu);
        form.putAll(Map.of("command", "REMOVE_CONNECTOR", "cmdArguments", item.group(1), "menu_selected", item.group(1)));
        String removed = RunningManager.post(client, "ComputersMenu.screen", form).body();
        assertFalse(removed.contains(ERROR) || removed.contains(">S09 GCP<"), removed);
        assertEquals(0, RunningManager.updateDatabase("UPDATE googleconnectors SET name = name WHERE name = 'S09 GCP'"));
    }
}
