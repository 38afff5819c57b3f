/*
 * Drives the running program's REST API with a session from RunningManager.restSignIn and judges
 * each answer by its status code or by substrings of its JSON body. The first test changes alert
 * type 2, finds it listed as an override, and resets it with DELETE to the values it started with.
 * The second makes read-only calls to alerts, module events, the packet log, widgets, manager
 * information and JVM usage. Several calls pass the session as an sID query parameter and give the
 * helper no session; some give none at all.
 */
package com.pelsavio.ds.platform.rest.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * Alert types are changed, listed as overrides and reset through /rest; alerts, module events,
 * dashboard widgets, manager information, usage monitoring and the status API answer.
 */
class RestAlertsEventsJobTest {

    @Test
    void alertTypeIsOverriddenAndReset() throws Exception {
        String sID = RunningManager.restSignIn();
        // A fresh alert type is not an override: its notifications are on, as a reset leaves them.
        assertFalse(RunningManager.rest("GET", "alert-types?overrides=true", sID, null).body().contains("{\"id\":2,"));

        // Changes severity to warning and turns the type off, which makes it an override.
        HttpResponse<String> modified = RunningManager.rest("POST", "alert-types/2", sID,
                "{\"ModifyAlertTypeRequest\":{\"alertType\":{\"severity\":\"warning\",\"enabled\":false}}}");
        assertEquals(200, modified.statusCode(), modified.body());
        String described = RunningManager.rest("GET", "alert-types/2", sID, null).body();
        // Matched as one substring, so the field order in the answer matters as well.
        assertTrue(described.contains("\"enabled\":false,\"severity\":\"warning\""), described);
        assertTrue(RunningManager.rest("GET", "alert-types?overrides=true", sID, null).body().contains("{\"id\":2,"));

        // DELETE answers 204 and resets the type; afterwards it reads enabled true, severity
        // critical.
        assertEquals(204, RunningManager.rest("DELETE", "alert-types/2", sID, null).statusCode());
        assertFalse(RunningManager.rest("GET", "alert-types?overrides=true", sID, null).body().contains("{\"id\":2,"));
        assertTrue(RunningManager.rest("GET", "alert-types/2", sID, null).body().contains("\"enabled\":true,\"severity\":\"critical\""));
    }

    @Test
    void alertsEventsWidgetsAndManagerStatusAnswer() throws Exception {
        String sID = RunningManager.restSignIn();
        assertTrue(RunningManager.rest("GET", "alerts", sID, null).body().startsWith("{\"ListAlertsResponse\":"));
        for (String module : new String[] {"integrity", "logInspection", "appcontrol"}) {
            HttpResponse<String> events = RunningManager.rest("GET", "events/" + module + "?maxItems=10", sID, null);
            // A fresh database is expected to hold no more than these events, so moreEvents must
            // be false for each module.
            assertTrue(events.body().startsWith("{\"ListEventsResponse\":{\"moreEvents\":false"), module + ": " + events.body());
        }
        assertTrue(RunningManager.rest("GET", "events/packetlog", sID, null).body().startsWith("{\"ListPacketLogEventsResponse\":"));
        // A widget answers with zeroed bar data when there is no traffic.
        assertTrue(RunningManager.rest("GET", "widgets/network/packetHistoryWidget?sID=" + sID, null, null).body().contains("\"barBags\":[[{\"barData\":0.0"));
        assertTrue(RunningManager.rest("GET", "widgets/integrity/top5IntegrityRulesWidget?sID=" + sID, null, null).body().contains("counterIntegrityRules"));

        // The version is answered without a session as three dot-separated numbers, such as 1.2.3.
        assertTrue(RunningManager.rest("GET", "managerInfo/version", null, null).body().matches("\\d+\\.\\d+\\.\\d+"));
        assertTrue(RunningManager.rest("GET", "managerInfo/statusSummary?sID=" + sID, null, null).body().contains("\"hostStatusSummary\":"));
        String usage = RunningManager.rest("GET", "monitoring/usages/jvm?sID=" + sID, null, null).body();
        assertTrue(usage.startsWith("{\"JVMUsageListing\":{\"JVMUsage\":["), usage);
        // The status monitoring API is off until it is enabled in the system settings.
        assertEquals(403, RunningManager.rest("GET", "status/manager/ping", null, null).statusCode());
    }
}
