/*
 * Drives a running manager's /rest API through RunningManager.restSignIn and RunningManager.rest,
 * and each test signs in anew and passes its session ID with every call. The helper first pulls an
 * ID out of a JSON response by regex, so later calls can address the rule or ruleset just made.
 * Each round trip writes, reads back, deletes and reads again. The order matters, because a delete
 * uses the ID captured from the create before it. Checks are plain substring or prefix matches on
 * the body, so they depend on the exact field order and spelling the server writes.
 */
package com.pelsavio.ds.appcontrol.rest.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * Application control through /rest: block rules are added to and removed from the global
 * ruleset, a ruleset is created, read and deleted; an inventory is refused for a computer without
 * application control; the drift views and the application control events answer.
 */
class RestApplicationControlJobTest {

    /**
     * Returns the first capture group of the first match of regex in json. When nothing matches,
     * the assertion fails the test and shows the whole body, so group(1) is reached only on a
     * match. Example: a body holding "ruleID":17 with the regex "ruleID":(\d+) gives "17".
     */
    private static String first(String json, String regex) {
        Matcher m = Pattern.compile(regex).matcher(json);
        assertTrue(m.find(), json);
        return m.group(1);
    }

    @Test
    void globalRulesetAndRulesets() throws Exception {
        String sID = RunningManager.restSignIn();
        // Thirty-two repeats of two hex characters give 64 characters, the length of a SHA-256 hex
        // digest, sent in lower case.
        String hash = "a1".repeat(32);
        HttpResponse<String> added = RunningManager.rest("POST", "rulesets/global/rules", sID,
                "{\"AddGlobalRulesetRulesRequest\":{\"rules\":[{\"sha256\":\"" + hash + "\",\"description\":\"RL9 block\",\"action\":\"block\"}]}}");
        assertEquals(200, added.statusCode(), added.body());
        // The ID from the add response is kept so that the delete below removes exactly this rule.
        String ruleID = first(added.body(), "\"ruleID\":(\\d+)");
        String global = RunningManager.rest("GET", "rulesets/global", sID, null).body();
        // The hash goes in lower case but is expected back in upper case, followed by description
        // and action in this order, since the check is one literal substring.
        assertTrue(global.contains("\"sha256\":\"" + hash.toUpperCase() + "\",\"description\":\"RL9 block\",\"action\":\"block\""), global);
        assertEquals(204, RunningManager.rest("DELETE", "rulesets/global/rules/" + ruleID, sID, null).statusCode());
        // After the 204 delete, the upper-case hash must no longer appear anywhere in the global
        // ruleset.
        assertFalse(RunningManager.rest("GET", "rulesets/global", sID, null).body().contains(hash.toUpperCase()));

        // A new ruleset with one allow rule that carries a size of 12; its hash is again sent in
        // lower case.
        HttpResponse<String> created = RunningManager.rest("POST", "rulesets", sID, "{\"CreateRulesetRequest\":{\"ruleset\":{\"name\":\"RL9 ruleset\","
                + "\"description\":\"allowed\",\"rules\":[{\"sha256\":\"" + "b2".repeat(32) + "\",\"size\":12,\"action\":\"allow\"}]}}}");
        assertEquals(200, created.statusCode(), created.body());
        String rulesetID = first(created.body(), "\"rulesetID\":(\\d+)");
        // The listing must show the new ID directly followed by the ruleset's name.
        assertTrue(RunningManager.rest("GET", "rulesets", sID, null).body().contains("\"rulesetID\":" + rulesetID + ",\"name\":\"RL9 ruleset\""));
        String described = RunningManager.rest("GET", "rulesets/" + rulesetID, sID, null).body();
        // The described ruleset returns the hash upper-cased and keeps the size of 12 and the
        // allow action.
        assertTrue(described.contains("\"sha256\":\"" + "B2".repeat(32) + "\",\"size\":12,\"action\":\"allow\""), described);
        assertEquals(204, RunningManager.rest("DELETE", "rulesets/" + rulesetID, sID, null).statusCode());
        // Once the ruleset is deleted, reading it by its ID answers 404.
        assertEquals(404, RunningManager.rest("GET", "rulesets/" + rulesetID, sID, null).statusCode());
    }

    @Test
    void aStateChangeAloneKeepsThePolicysLockdown() throws Exception {
        String sID = RunningManager.restSignIn();
        // The policy is made through RunningManager.addPolicy with a separately signed-in
        // HttpClient and an empty settings map; only its ID is used with the REST session.
        int policyID = RunningManager.addPolicy(RunningManager.signedIn(), "RL9 lockdown", Map.of());
        String path = "policies/" + policyID + "/application-control";
        // The first change sets state and lockdown together.
        assertEquals(204, RunningManager.rest("POST", path, sID, "{\"ModifyApplicationControlPolicyRequest\":{\"appControlPolicyParameters\":"
                + "{\"state\":\"on\",\"lockdown\":true}}}").statusCode());
        // The second change sends only the state and leaves lockdown out.
        assertEquals(204, RunningManager.rest("POST", path, sID, "{\"ModifyApplicationControlPolicyRequest\":{\"appControlPolicyParameters\":"
                + "{\"state\":\"off\"}}}").statusCode());
        String described = RunningManager.rest("GET", path, sID, null).body();
        // Lockdown must still read true after the state-only change turned the state off.
        assertTrue(described.contains("\"state\":\"off\",\"lockdown\":true"), described);
    }

    @Test
    void inventoriesDriftAndEvents() throws Exception {
        String sID = RunningManager.restSignIn();
        // Host 4242 is expected not to exist, so creating an inventory for it answers 404.
        assertEquals(404, RunningManager.rest("POST", "software-inventory", sID, "{\"CreateInventoryRequest\":{\"hostID\":4242,\"name\":\"RL9\"}}").statusCode());
        // Only the start of each response is checked, because its contents depend on what the
        // manager already holds.
        assertTrue(RunningManager.rest("GET", "software-inventory", sID, null).body().startsWith("{\"ListInventoriesResponse\":{\"inventories\":["));
        assertTrue(RunningManager.rest("POST", "software-inventory/drift/histogram", sID, "{\"DescribeDriftRequest\":{}}").body()
                .startsWith("{\"DescribeDriftResponse\":{\"histogram\":"));
        // The host group listing must contain at least one group of type root.
        assertTrue(RunningManager.rest("POST", "software-inventory/drift/host-groups", sID, "{\"ListHostGroupsRequest\":{}}").body()
                .contains("\"type\":\"root\""));
        // With no computers reporting drift, the listing is expected to start with a total of 0.
        assertTrue(RunningManager.rest("POST", "software-inventory/drift/computers", sID, "{\"ListComputerDriftRequest\":{}}").body()
                .startsWith("{\"ListComputerDriftResponse\":{\"total\":0"));
        // The application control events listing must answer with a ListEventsResponse envelope.
        assertTrue(RunningManager.rest("GET", "events/appcontrol", sID, null).body().startsWith("{\"ListEventsResponse\":"));
    }
}
