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

    @Test
    void aPolicySavedWithOnlyModuleStatesKeepsItsRules() throws Exception {
        Map<String, String> session = RunningManager.apiSignIn();
        ObjectMapper json = new ObjectMapper();
        int policyID = json.readTree(RunningManager.api("POST", "policies", session, "{\"name\":\"API kept rules\"}").body()).get("ID").asInt();
        int appTypeID = json.readTree(RunningManager.api("POST", "applicationtypes", session,
                "{\"name\":\"API kept app\",\"direction\":\"incoming\",\"protocol\":\"tcp\",\"portType\":\"any\"}").body()).get("ID").asInt();
        Map<String, String> rules = Map.of(
                "firewall", "firewallrules\n{\"name\":\"API kept fw\",\"action\":\"deny\",\"direction\":\"incoming\",\"protocol\":\"tcp\"}",
                "intrusionprevention", "intrusionpreventionrules\n{\"name\":\"API kept ips\",\"applicationTypeID\":" + appTypeID
                        + ",\"template\":\"signature\",\"signature\":\"evil\",\"action\":\"drop\"}",
                "integritymonitoring", "integritymonitoringrules\n{\"name\":\"API kept im\",\"template\":\"file\",\"fileBaseDirectory\":\"/etc\"}",
                "loginspection", "loginspectionrules\n{\"name\":\"API kept li\",\"template\":\"basic-rule\",\"ruleID\":100101,\"level\":0,\"groups\":[\"local\"],"
                        + "\"ruleDescription\":\"login failed\",\"pattern\":\"fail\",\"patternType\":\"string\","
                        + "\"logFiles\":{\"logFiles\":[{\"location\":\"/var/log/secure\",\"format\":\"syslog\"}]}}");
        Map<String, Integer> ruleIDs = new java.util.HashMap<>();
        for (Map.Entry<String, String> rule : rules.entrySet()) {
            String[] made = rule.getValue().split("\n");
            HttpResponse<String> created = RunningManager.api("POST", made[0], session, made[1]);
            assertEquals(200, created.statusCode(), created.body());
            ruleIDs.put(rule.getKey(), json.readTree(created.body()).get("ID").asInt());
            RunningManager.api("POST", "policies/" + policyID + "/" + rule.getKey() + "/assignments", session, "{\"ruleIDs\":[" + ruleIDs.get(rule.getKey()) + "]}");
        }
        // an application type the console assigned to the policy
        RunningManager.updateDatabase("INSERT INTO securityprofileconnectiontypes (tbuid, securityprofileid, connectiontypeid, allinterfacetypes) VALUES ('', ?, ?, true)", policyID, appTypeID);

        HttpResponse<String> modified = RunningManager.api("POST", "policies/" + policyID, session,
                "{\"firewall\":{\"state\":\"on\"},\"intrusionPrevention\":{\"state\":\"detect\"},\"integrityMonitoring\":{\"state\":\"on\"},"
                        + "\"logInspection\":{\"state\":\"on\"}}");
        assertEquals(200, modified.statusCode(), modified.body());
        for (Map.Entry<String, Integer> rule : ruleIDs.entrySet()) {
            assertEquals("[" + rule.getValue() + "]", json.readTree(RunningManager.api("GET", "policies/" + policyID + "/" + rule.getKey() + "/assignments",
                    session, null).body()).get("assignedRuleIDs").toString(), rule.getKey());
        }
        assertEquals(1, RunningManager.updateDatabase("UPDATE securityprofileconnectiontypes SET allinterfacetypes = allinterfacetypes WHERE securityprofileid = ?", policyID));
    }
}
