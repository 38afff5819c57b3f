/*
 * Drives the manager's task REST endpoints through RunningManager, signing in for a session ID and
 * sending JSON requests with it. Each test creates objects, reads them back with GET and, where it
 * deletes them, checks the 204 answer and that they are gone. IDs of new objects are cut from the
 * response bodies by a regular expression, and later paths are built from them. Many checks match
 * exact JSON fragments, so they depend on the field order the endpoints write.
 */
package com.pelsavio.ds.platform.rest.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * Scheduled tasks (created, changed, given recipients, deleted), event-based tasks and syslog
 * configurations through /rest; the report templates list answers.
 */
class RestTasksJobTest {

    /**
     * Returns capture group 1 of the first match and fails the test, with the whole body as
     * message, when nothing matches; for example "\"ID\":(\\d+)" against {"ID":42,...} gives "42".
     */
    private static String first(String json, String regex) {
        Matcher m = Pattern.compile(regex).matcher(json);
        assertTrue(m.find(), json);
        return m.group(1);
    }

    @Test
    void scheduledTasksAreCreatedChangedAndDeleted() throws Exception {
        String sID = RunningManager.restSignIn();
        // One schedule fragment serves both creates below: a daily recurrence on every day with a
        // recurrence count of 0 and a fixed start time.
        String schedule = "\"schedule\":{\"startTime\":1893456000000,\"recurrenceCount\":0,\"recurrenceType\":\"daily\",\"dailyScheduleParameters\":{\"frequencyType\":\"everyday\"}}";
        HttpResponse<String> created = RunningManager.rest("POST", "tasks/scheduled", sID,
                "{\"CreateScheduledTaskRequest\":{\"scheduledTask\":{\"name\":\"RL5 updates\",\"type\":\"check-for-software-updates\",\"enabled\":true," + schedule + "}}}");
        assertEquals(200, created.statusCode(), created.body());
        String taskID = first(created.body(), "\"ID\":(\\d+)");
        // Name and type must stand side by side in this order, so a change in field order fails
        // this check even when the task is listed.
        assertTrue(RunningManager.rest("GET", "tasks/scheduled", sID, null).body().contains("\"name\":\"RL5 updates\",\"type\":\"check-for-software-updates\""));

        // The modify request carries only name and enabled, and its status is not checked; the GET
        // below is what proves both fields changed.
        RunningManager.rest("POST", "tasks/scheduled/" + taskID, sID,
                "{\"ModifyScheduledTaskRequest\":{\"scheduledTask\":{\"name\":\"RL5 renamed\",\"enabled\":false}}}");
        String described = RunningManager.rest("GET", "tasks/scheduled/" + taskID, sID, null).body();
        assertTrue(described.contains("\"name\":\"RL5 renamed\"") && described.contains("\"enabled\":false"), described);
        assertEquals(204, RunningManager.rest("DELETE", "tasks/scheduled/" + taskID, sID, null).statusCode());
        // The trailing comma keeps ID 4 from matching a listed ID 42, so only this exact task must
        // be absent.
        assertFalse(RunningManager.rest("GET", "tasks/scheduled", sID, null).body().contains("\"ID\":" + taskID + ","));

        HttpResponse<String> summary = RunningManager.rest("POST", "tasks/scheduled", sID,
                "{\"CreateScheduledTaskRequest\":{\"scheduledTask\":{\"name\":\"RL5 summary\",\"type\":\"send-alert-summary\"," + schedule
                        + ",\"sendAlertSummaryTaskParameters\":{\"recipients\":{\"allAdministrators\":false,\"administratorIDs\":[1]}}}}}");
        assertEquals(200, summary.statusCode(), summary.body());
        String summaryID = first(summary.body(), "\"ID\":(\\d+)");
        // Posting to the task's recipients/administrators path sets its administrator list, and
        // the answer must echo that list exactly.
        assertEquals("{\"ModifyAdministratorsListResponse\":{\"administrators\":[1]}}", RunningManager.rest("POST",
                "tasks/scheduled/" + summaryID + "/recipients/administrators", sID, "{\"ModifyAdministratorsListRequest\":{\"administrators\":[1]}}").body());
        // Reading the task back shows the list under administratorIDs, the name used inside the
        // task's own parameters.
        assertTrue(RunningManager.rest("GET", "tasks/scheduled/" + summaryID, sID, null).body().contains("\"administratorIDs\":[1]"));
    }

    @Test
    void discoveryTaskTakesTheTypeElementItDescribes() throws Exception {
        HttpResponse<String> created = RunningManager.rest("POST", "tasks/scheduled", RunningManager.restSignIn(),
                "{\"CreateScheduledTaskRequest\":{\"scheduledTask\":{\"name\":\"RL5 discovery\",\"type\":\"discover-computers\",\"enabled\":false,"
                        + "\"schedule\":{\"startTime\":1893456000000,\"recurrenceCount\":0,\"recurrenceType\":\"daily\",\"dailyScheduleParameters\":{\"frequencyType\":\"everyday\"}},"
                        + "\"discoverComputersTaskParameters\":{\"type\":\"range\",\"IPRangeLow\":\"10.5.0.1\",\"IPRangeHigh\":\"10.5.0.9\"}}}}");
        assertEquals(200, created.statusCode(), created.body());
        // The top-level type is discover-computers, so "type":"range" can only come from
        // discoverComputersTaskParameters, which shows that element is kept and returned on
        // create.
        assertTrue(created.body().contains("\"type\":\"range\""), created.body());
    }

    @Test
    void scheduledTaskRunsNow() throws Exception {
        String sID = RunningManager.restSignIn();
        // runNow=true asks for a run right after creation instead of at the schedule's start time.
        HttpResponse<String> created = RunningManager.rest("POST", "tasks/scheduled?runNow=true", sID,
                "{\"CreateScheduledTaskRequest\":{\"scheduledTask\":{\"name\":\"RL5 send policy\",\"type\":\"send-policy\",\"enabled\":true,"
                        + "\"schedule\":{\"startTime\":1893456000000,\"recurrenceCount\":0,\"recurrenceType\":\"daily\",\"dailyScheduleParameters\":{\"frequencyType\":\"everyday\"}},"
                        + "\"sendPolicyTaskParameters\":{\"hostFilter\":{\"type\":\"all-hosts\"}}}}}");
        assertEquals(200, created.statusCode(), created.body());
        String taskID = first(created.body(), "\"ID\":(\\d+)");
        String described = "";
        // Polls every 500 ms for at most 60 rounds, about 30 seconds, and stops as soon as the
        // description shows lastRunTime; the empty start makes it poll at least once.
        for (int i = 0; i < 60 && !described.contains("\"lastRunTime\":"); i++) {
            Thread.sleep(500);
            described = RunningManager.rest("GET", "tasks/scheduled/" + taskID, sID, null).body();
        }
        assertTrue(described.contains("\"lastRunTime\":"), described);
        // The host filter given at creation must still be described after the run.
        assertTrue(described.contains("\"hostFilter\":{\"type\":\"all-hosts\"}"), described);
    }

    @Test
    void eventBasedTasksSyslogConfigurationsAndReports() throws Exception {
        String sID = RunningManager.restSignIn();
        HttpResponse<String> task = RunningManager.rest("POST", "tasks/event-based", sID,
                "{\"CreateEventBasedTaskRequest\":{\"task\":{\"name\":\"RL5 activate\",\"type\":\"computer-created-by-system\","
                        + "\"conditions\":[{\"field\":\"hostname\",\"value\":\"rl5.*\"}],\"actions\":[{\"type\":\"activate\"}]}}}");
        assertEquals(200, task.statusCode(), task.body());
        // Event-based tasks answer with taskID, while scheduled tasks and syslog configurations
        // answer with ID, so each extraction names its own key.
        String taskID = first(task.body(), "\"taskID\":(\\d+)");
        String tasks = RunningManager.rest("GET", "tasks/event-based", sID, null).body();
        // The listing writes the key as lowercase id, followed by name and type in this order.
        assertTrue(tasks.contains("{\"id\":" + taskID + ",\"name\":\"RL5 activate\",\"type\":\"computer-created-by-system\""), tasks);
        assertTrue(tasks.contains("\"actions\":[{\"type\":\"activate\"}]"), tasks);
        assertEquals(204, RunningManager.rest("DELETE", "tasks/event-based/" + taskID, sID, null).statusCode());
        assertFalse(RunningManager.rest("GET", "tasks/event-based", sID, null).body().contains("\"name\":\"RL5 activate\""));

        HttpResponse<String> syslog = RunningManager.rest("POST", "syslog-configurations", sID,
                "{\"CreateSyslogConfigurationRequest\":{\"syslogConfiguration\":{\"name\":\"RL5 syslog\",\"server\":\"syslog.rl5.invalid\","
                        + "\"port\":514,\"transport\":\"udp\",\"eventFormat\":\"cef\",\"facility\":\"local0\"}}}");
        assertEquals(200, syslog.statusCode(), syslog.body());
        String syslogID = first(syslog.body(), "\"ID\":(\\d+)");
        // The modify request names only the port, so the server set at creation must stay.
        RunningManager.rest("POST", "syslog-configurations/" + syslogID, sID, "{\"ModifySyslogConfigurationRequest\":{\"syslogConfiguration\":{\"port\":1514}}}");
        // Server and new port side by side prove the partial change kept one field and replaced
        // the other.
        assertTrue(RunningManager.rest("GET", "syslog-configurations/" + syslogID, sID, null).body().contains("\"server\":\"syslog.rl5.invalid\",\"port\":1514"));
        assertEquals(204, RunningManager.rest("DELETE", "syslog-configurations/" + syslogID, sID, null).statusCode());
        // After deletion the configuration is not found at all rather than returned empty.
        assertEquals(404, RunningManager.rest("GET", "syslog-configurations/" + syslogID, sID, null).statusCode());

        // Only the wrapper name of the report templates answer is checked, not its content.
        assertTrue(RunningManager.rest("GET", "reports", sID, null).body().startsWith("{\"ListReportTemplatesResponse\":"));
    }
}
