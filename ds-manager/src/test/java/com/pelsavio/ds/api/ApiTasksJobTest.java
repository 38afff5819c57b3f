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
 * /api scheduled and event-based tasks: each is made and read back; a scheduled task without a
 * schedule is refused.
 */
class ApiTasksJobTest {

    @Test
    void aScheduledAndAnEventBasedTaskAreMadeAndReadBack() throws Exception {
        Map<String, String> session = RunningManager.apiSignIn();
        ObjectMapper json = new ObjectMapper();

        HttpResponse<String> scheduled = RunningManager.api("POST", "scheduledtasks", session,
                "{\"name\":\"API daily updates\",\"type\":\"check-for-security-updates\",\"scheduleDetails\":{\"timeZone\":\"UTC\","
                        + "\"recurrenceType\":\"daily\",\"dailyScheduleParameters\":{\"startTime\":1800000000000,\"frequencyType\":\"everyday\"}},"
                        + "\"checkForSecurityUpdatesTaskParameters\":{\"computerFilter\":{\"type\":\"all-computers\"}}}");
        assertEquals(200, scheduled.statusCode(), scheduled.body());
        JsonNode task = json.readTree(RunningManager.api("GET", "scheduledtasks/" + json.readTree(scheduled.body()).get("ID").asInt(), session, null).body());
        assertEquals("API daily updates", task.get("name").asText());
        assertEquals("daily", task.get("scheduleDetails").get("recurrenceType").asText());
        assertEquals("all-computers", task.get("checkForSecurityUpdatesTaskParameters").get("computerFilter").get("type").asText());

        HttpResponse<String> noSchedule = RunningManager.api("POST", "scheduledtasks", session,
                "{\"name\":\"API unscheduled\",\"type\":\"check-for-security-updates\","
                        + "\"checkForSecurityUpdatesTaskParameters\":{\"computerFilter\":{\"type\":\"all-computers\"}}}");
        assertEquals(400, noSchedule.statusCode(), noSchedule.body());
        assertTrue(noSchedule.body().contains("error.invalidScheduledTaskSchedule"), noSchedule.body());

        int policyID = json.readTree(RunningManager.api("POST", "policies", session, "{\"name\":\"API tasks web\"}").body()).get("ID").asInt();
        HttpResponse<String> eventBased = RunningManager.api("POST", "eventbasedtasks", session,
                "{\"name\":\"API web activation\",\"type\":\"agent-initiated-activation\",\"enabled\":true,"
                        + "\"actions\":[{\"type\":\"assign-policy\",\"parameterValue\":" + policyID + "}],\"conditions\":[{\"field\":\"hostname\",\"value\":\"web.*\"}]}");
        assertEquals(200, eventBased.statusCode(), eventBased.body());
        JsonNode rule = json.readTree(RunningManager.api("GET", "eventbasedtasks/" + json.readTree(eventBased.body()).get("ID").asInt(), session, null).body());
        assertEquals("API web activation", rule.get("name").asText());
        assertEquals("web.*", rule.get("conditions").get(0).get("value").asText());
        assertEquals(policyID, rule.get("actions").get(0).get("parameterValue").asInt());
        assertEquals(200, RunningManager.api("GET", "reporttemplates", session, null).statusCode());
    }

    @Test
    void anActivationDelayIsReadBackAsSent() throws Exception {
        Map<String, String> session = RunningManager.apiSignIn();
        ObjectMapper json = new ObjectMapper();
        HttpResponse<String> made = RunningManager.api("POST", "eventbasedtasks", session,
                "{\"name\":\"API delayed activation\",\"type\":\"computer-created-by-system\",\"enabled\":true,"
                        + "\"actions\":[{\"type\":\"activate\",\"parameterValue\":5}],\"conditions\":[{\"field\":\"hostname\",\"value\":\"db.*\"}]}");
        assertEquals(200, made.statusCode(), made.body());
        JsonNode task = json.readTree(RunningManager.api("GET", "eventbasedtasks/" + json.readTree(made.body()).get("ID").asInt(), session, null).body());
        assertEquals(5, task.get("actions").get(0).get("parameterValue").asInt());
    }
}
