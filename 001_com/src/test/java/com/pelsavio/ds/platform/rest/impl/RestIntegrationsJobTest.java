package com.pelsavio.ds.platform.rest.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * RL8: integrations through /rest. Registering a Deep Discovery or Control Manager service needs
 * that server, so only the local part runs: an unknown service type and an unreachable service are
 * refused; the suspicious object list is refused while its setting is off and can be cleared; the
 * Control Manager status, registration and snapshot calls answer.
 */
class RestIntegrationsJobTest {

    private static HttpResponse<String> register(String sID, String type, String url) throws Exception {
        return RunningManager.rest("POST", "integration/registerService", null, "{\"serviceInfo\":{\"sessionId\":\"" + sID + "\",\"serviceType\":\""
                + type + "\",\"serviceUrl\":\"" + url + "\",\"apiKey\":\"rl8-key\"}}");
    }

    @Test
    void servicesAndSuspiciousObjectsAreRefusedLocally() throws Exception {
        String sID = RunningManager.restSignIn();
        HttpResponse<String> unknown = register(sID, "NO_SUCH_SERVICE", "https://localhost:1/");
        assertEquals(500, unknown.statusCode());
        assertTrue(unknown.body().contains("NO_SUCH_SERVICE"), unknown.body());
        HttpResponse<String> unreachable = register(sID, "DDAN", "https://localhost:1/");
        assertEquals(500, unreachable.statusCode());
        assertTrue(unreachable.body().contains("https://localhost:1/"), unreachable.body());
        assertEquals(403, register("not-a-session", "DDAN", "https://localhost:1/").statusCode());

        HttpResponse<String> update = RunningManager.rest("POST", "suspicious-objects?update=true&deploy=false", sID, null);
        assertEquals(400, update.statusCode());
        assertTrue(update.body().contains("enableSuspiciousObjectListDetection"), update.body());
        assertEquals(204, RunningManager.rest("DELETE", "suspicious-objects", sID, null).statusCode());
    }

    @Test
    void controlManagerStatusAndSnapshot() throws Exception {
        String sID = RunningManager.restSignIn();
        HttpResponse<String> status = RunningManager.rest("GET", "integration/CM/serverStatus?sID=" + sID, null, null);
        assertEquals(200, status.statusCode());
        assertTrue(status.body().length() > 100, status.body());
        assertEquals(200, RunningManager.rest("GET", "integration/CM/getHostsRegistration?checkNew=true&sID=" + sID, null, null).statusCode());
        assertEquals(200, RunningManager.rest("GET", "integration/CM/deviceStatus?full=true&sID=" + sID, null, null).statusCode());
        assertEquals(204, RunningManager.rest("DELETE", "integration/CM/clearSnapshot?sID=" + sID, null, null).statusCode());
    }
}
