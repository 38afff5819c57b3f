package com.pelsavio.ds.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * /api reusable lists and rules: an IP list and a port list are made, a firewall rule uses them,
 * an integrity monitoring rule is made from
 * the file template, and the anti-malware directory list (its own rights) is made too.
 */
class ApiRulesAndListsJobTest {

    @Test
    void aFirewallRuleUsesNewListsAndADirectoryListIsMade() throws Exception {
        Map<String, String> session = RunningManager.apiSignIn();
        ObjectMapper json = new ObjectMapper();

        HttpResponse<String> ipList = RunningManager.api("POST", "iplists", session, "{\"name\":\"API office\",\"items\":[\"10.1.0.0/16\"]}");
        assertEquals(200, ipList.statusCode(), ipList.body());
        int ipListID = json.readTree(ipList.body()).get("ID").asInt();
        HttpResponse<String> portList = RunningManager.api("POST", "portlists", session, "{\"name\":\"API web\",\"items\":[\"80\",\"443\"]}");
        assertEquals(200, portList.statusCode(), portList.body());
        int portListID = json.readTree(portList.body()).get("ID").asInt();

        HttpResponse<String> rule = RunningManager.api("POST", "firewallrules", session,
                "{\"name\":\"API allow web\",\"action\":\"allow\",\"direction\":\"incoming\",\"protocol\":\"tcp\",\"sourceIPType\":\"ip-list\",\"sourceIPListID\":"
                        + ipListID + ",\"destinationPortType\":\"port-list\",\"destinationPortListID\":" + portListID + "}");
        assertEquals(200, rule.statusCode(), rule.body());
        JsonNode read = json.readTree(RunningManager.api("GET", "firewallrules/" + json.readTree(rule.body()).get("ID").asInt(), session, null).body());
        assertEquals("API allow web", read.get("name").asText());
        assertEquals(ipListID, read.get("sourceIPListID").asInt());
        assertEquals(portListID, read.get("destinationPortListID").asInt());

        HttpResponse<String> imRule = RunningManager.api("POST", "integritymonitoringrules", session,
                "{\"name\":\"API watch etc\",\"template\":\"file\",\"fileBaseDirectory\":\"/etc\",\"fileIncludeSubDirectories\":true}");
        assertEquals(200, imRule.statusCode(), imRule.body());
        JsonNode im = json.readTree(RunningManager.api("GET", "integritymonitoringrules/" + json.readTree(imRule.body()).get("ID").asInt(), session, null).body());
        assertEquals("/etc", im.get("fileBaseDirectory").asText());
        assertEquals("file", im.get("template").asText());

        HttpResponse<String> directories = RunningManager.api("POST", "directorylists", session, "{\"name\":\"API temp\",\"items\":[\"/var/tmp/\"]}");
        assertEquals(200, directories.statusCode(), directories.body());
        assertTrue(RunningManager.api("GET", "directorylists", session, null).body().contains("\"name\":\"API temp\""));
    }

    @Test
    void aFirewallRuleKeepsItsTCPFlags() throws Exception {
        Map<String, String> session = RunningManager.apiSignIn();
        ObjectMapper json = new ObjectMapper();
        HttpResponse<String> rule = RunningManager.api("POST", "firewallrules", session,
                "{\"name\":\"API syn only\",\"action\":\"deny\",\"direction\":\"incoming\",\"protocol\":\"tcp\",\"anyFlags\":false,\"TCPFlags\":[\"syn\"]}");
        assertEquals(200, rule.statusCode(), rule.body());
        JsonNode read = json.readTree(RunningManager.api("GET", "firewallrules/" + json.readTree(rule.body()).get("ID").asInt(), session, null).body());
        assertEquals("syn", read.get("TCPFlags").get(0).asText());
    }
}
