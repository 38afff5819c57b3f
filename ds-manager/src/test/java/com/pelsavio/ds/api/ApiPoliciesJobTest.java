package com.pelsavio.ds.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * /api policies: a policy and a child of it are made, the parent is modified (anti-malware on), given a firewall rule
 * and a setting, all read back.
 */
class ApiPoliciesJobTest {

    @Test
    void aPolicyAndItsChildAreMadeAndTheModificationIsReadBack() throws Exception {
        Map<String, String> session = RunningManager.apiSignIn();
        ObjectMapper json = new ObjectMapper();

        HttpResponse<String> parent = RunningManager.api("POST", "policies", session, "{\"name\":\"API base\",\"description\":\"first\"}");
        assertEquals(200, parent.statusCode(), parent.body());
        int parentID = json.readTree(parent.body()).get("ID").asInt();

        HttpResponse<String> child = RunningManager.api("POST", "policies", session,
                "{\"name\":\"API web\",\"parentID\":" + parentID + "}");
        assertEquals(200, child.statusCode(), child.body());
        int childID = json.readTree(child.body()).get("ID").asInt();
        assertEquals(parentID, json.readTree(RunningManager.api("GET", "policies/" + childID, session, null).body()).get("parentID").asInt());

        HttpResponse<String> modified = RunningManager.api("POST", "policies/" + parentID, session,
                "{\"description\":\"second\",\"antiMalware\":{\"state\":\"on\"}}");
        assertEquals(200, modified.statusCode(), modified.body());
        JsonNode read = json.readTree(RunningManager.api("GET", "policies/" + parentID, session, null).body());
        assertEquals("API base", read.get("name").asText());
        assertEquals("second", read.get("description").asText());
        assertEquals("on", read.get("antiMalware").get("state").asText());

        int ruleID = json.readTree(RunningManager.api("POST", "firewallrules", session,
                "{\"name\":\"API policy rule\",\"action\":\"deny\",\"direction\":\"incoming\",\"protocol\":\"tcp\"}").body()).get("ID").asInt();
        RunningManager.api("POST", "policies/" + parentID + "/firewall/assignments", session, "{\"ruleIDs\":[" + ruleID + "]}");
        assertEquals(ruleID, json.readTree(RunningManager.api("GET", "policies/" + parentID + "/firewall/assignments", session, null).body())
                .get("assignedRuleIDs").get(0).asInt());
        RunningManager.api("POST", "policies/" + parentID + "/settings/firewallSettingReconnaissanceEnabled", session, "{\"value\":\"false\"}");
        assertEquals("false", json.readTree(RunningManager.api("GET", "policies/" + parentID + "/settings/firewallSettingReconnaissanceEnabled",
                session, null).body()).get("value").asText());
    }
}
