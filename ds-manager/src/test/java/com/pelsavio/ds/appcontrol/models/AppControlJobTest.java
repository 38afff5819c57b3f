package com.pelsavio.ds.appcontrol.models;

import static com.dranotix.manager.start.AgentStandInProcess.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.AgentStandInProcess;
import com.dranotix.manager.start.RunningManager;

/**
 * On a new policy, application control is turned on with unrecognized software blocked, and
 * the policy's application control page reads both back and links to the policy's events. A
 * software inventory of the agent stand-in (stubs/agent) lists the executables of its inventory
 * folder.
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

    @Test
    void aSoftwareInventoryOfTheAgentStandInListsItsExecutables() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> api = RunningManager.apiSignIn();
        AgentStandInProcess standIn = new AgentStandInProcess();
        Path software = Files.createDirectories(standIn.dir().resolve("software"));
        Files.writeString(software.resolve("tool.sh"), "#!/bin/sh\necho tool\n");
        assertTrue(software.resolve("tool.sh").toFile().setExecutable(true));
        Files.writeString(software.resolve("notes.txt"), "no program");
        standIn.start("--capabilities", "0x80000", "--inventory", software.toString());
        int hostID = standIn.activate(client, "127.0.0.3");
        try {
            String policy = RunningManager.api("POST", "policies", api, "{\"name\":\"M06 Stand-in\",\"applicationControl\":{\"state\":\"on\"}}").body();
            RunningManager.api("POST", "computers/" + hostID, api, "{\"policyID\":" + policy.replaceAll("(?s).*\"ID\":(\\d+).*", "$1") + "}");
            String inventory = RunningManager.api("POST", "softwareinventories", api, "{\"computerID\":" + hostID + ",\"name\":\"M06 Stand-in\"}").body()
                    .replaceAll("(?s).*\"ID\":(\\d+).*", "$1");
            await(standIn::output, o -> o.contains("built: 1 executable(s)"));
            // the stand-in asks for the fetch of its inventory in its next status
            RunningManager.submit(client, "Hosts.screen", Map.of("command", "CHECKSTATUS", "cmdArguments", String.valueOf(hostID)));
            await(() -> RunningManager.api("GET", "softwareinventories/" + inventory, api, null).body(), b -> b.contains("\"state\":\"complete\""));
            String items = RunningManager.api("GET", "softwareinventories/" + inventory + "/items", api, null).body();
            String sha256 = String.format("%064X", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(software.resolve("tool.sh")))));
            assertTrue(items.contains("\"sha256\":\"" + sha256 + "\"") && items.contains("\"fileName\":\"tool.sh\"") && !items.contains("notes.txt"), items);
        } finally {
            RunningManager.api("DELETE", "computers/" + hostID, api, null);
            standIn.close();
        }
    }

    @Test
    void aRulesetIsNotRenamedToAnotherRulesetsNameInOtherCase() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String sID = RunningManager.restSignIn();
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = RunningManager.rest("POST", "rulesets", sID, "{\"CreateRulesetRequest\":{\"ruleset\":{\"name\":\"M06 Ruleset " + i + "\","
                    + "\"rules\":[{\"sha256\":\"" + "c3".repeat(32) + "\",\"size\":12,\"action\":\"allow\"}]}}}").body()
                    .replaceAll("(?s).*\"rulesetID\":(\\d+).*", "$1");
        }
        RunningManager.submit(client, "com.pelsavio.ds.appcontrol--AppControlRulesetProperties.screen?rulesetID=" + ids[1],
                Map.of("command", "SAVE", "name", "m06 ruleset 0", "description", ""));
        String described = RunningManager.rest("GET", "rulesets/" + ids[1], sID, null).body();
        assertTrue(described.contains("\"name\":\"M06 Ruleset 1\""), described);
    }

    @Test
    void eachGlobalRulesetVersionIsEncryptedWithItsOwnKeyAndIV() throws Exception {
        String sID = RunningManager.restSignIn();
        String tenant = "00000000_0000_0000_0000_000000000000";
        byte[][] files = new byte[2][];
        for (int i = 0; i < 2; i++) {
            RunningManager.rest("POST", "rulesets/global/rules", sID, "{\"AddGlobalRulesetRulesRequest\":{\"rules\":[{\"sha256\":\""
                    + ("d" + i).repeat(32) + "\",\"description\":\"M06 block\",\"action\":\"block\"}]}}");
            String global = RunningManager.rest("GET", "rulesets/global", sID, null).body();
            String name = global.replaceAll("(?s).*?\"rulesetID\":(\\d+).*", "$1") + "-" + tenant + "-" + global.replaceAll("(?s).*?\"version\":(\\d+).*", "$1");
            files[i] = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(RunningManager.baseUrl() + "/agent/" + tenant + ".ac/" + name + ".json")).build(),
                    HttpResponse.BodyHandlers.ofByteArray()).body();
        }
        // both files start with the same {"rules":[{"sha256":" text
        assertTrue(files[0].length > 16 && files[1].length > 16);
        assertFalse(Arrays.equals(Arrays.copyOf(files[0], 16), Arrays.copyOf(files[1], 16)));
    }

    @Test
    void allowOnARuleShownAllowedByAToggleKeepsItAllowed() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String created = RunningManager.rest("POST", "rulesets", RunningManager.restSignIn(), "{\"CreateRulesetRequest\":{\"ruleset\":{\"name\":\"M06 toggles\","
                + "\"rules\":[{\"sha256\":\"" + "c3".repeat(32) + "\",\"size\":12,\"action\":\"block\"}]}}}").body();
        String screen = "com.pelsavio.ds.appcontrol--AppControlRules.screen";
        String page = RunningManager.get(client, screen + "?rulesetID=" + created.replaceAll("(?s).*\"rulesetID\":(\\d+).*", "$1") + "&dataGUID=M06-toggles").body();
        int ruleID = RunningManager.rowID(page, "C3".repeat(32));
        Pattern blocked = Pattern.compile("id='actionToggle_" + ruleID + "' type='checkbox' checked");
        assertTrue(blocked.matcher(page).find(), page);
        for (String command : new String[] { "TOGGLE", "ALLOW" }) {
            Map<String, String> form = RunningManager.hiddenFields(page);
            form.put("command", command);
            form.put("cmdArguments", String.valueOf(ruleID));
            page = RunningManager.post(client, screen, form).body();
            assertFalse(blocked.matcher(page).find(), command + ": " + page);
        }
    }

    @Test
    void eventsThatAreNotKnownBlockedIncludeBlockedEventsOfOtherReasons() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String host = "m06-search.example.invalid";
        RunningManager.addComputer(client, host);
        // both blocked: as blacklisted (the known blocked title), and as not in the allow list
        for (Object[] event : new Object[][] { { 1, "m06-known-blocked" }, { 2, "m06-unlisted" } }) {
            assertEquals(1, RunningManager.updateDatabase("insert into appcontrolevents (logdate, hostid, operation, blockreason, path, "
                    + "filename, filesize, sha256, sha1, md5, processid, username, userid, groupname, groupid, origin, repeatcount, "
                    + "aggregationtype) select localtimestamp, hostid, 2, ?, '/usr/local/bin/', ?, 1234, '', '', '', 42, 'root', '0', "
                    + "'root', '0', 0, 1, 0 from hosts where hostname = ?", event[0], event[1], host));
        }
        String screen = "com.pelsavio.ds.appcontrol--AppControlEvents.screen?searchOpen=true&searchActive_0=";
        String events = RunningManager.get(client, screen + "true&searchColumn_0=summaryEvent&searchType_0=NOT+EQUAL"
                + "&searchQuery_0=appControlEvents.event.knownBlocked").body();
        assertTrue(events.contains("<td>m06-unlisted</td>") && !events.contains("<td>m06-known-blocked</td>"), events);
        RunningManager.get(client, screen + "false");
    }
}
