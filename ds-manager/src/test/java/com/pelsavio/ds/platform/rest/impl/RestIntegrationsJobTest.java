/*
 * Covers the integration, suspicious object, Control Manager and news feed calls under /rest that
 * can run without an outside server. The news feed test serves a local JSON file through a small
 * HTTP server on the loopback address, points the manager's feed URL property at it, and runs the
 * update job directly. It then reads, filters and deletes entries through /rest. The property is
 * removed and the server stopped in a finally block, so later tests do not see this feed.
 */
package com.pelsavio.ds.platform.rest.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.NewsFeedUpdateJob;
import com.dranotix.manager.start.RunningManager;
import com.sun.net.httpserver.HttpServer;

/**
 * Integrations through /rest. Registering a Deep Discovery or Control Manager service needs
 * that server, so only the local part runs: an unknown service type and an unreachable service are
 * refused; the suspicious object list is refused while its setting is off and can be cleared; the
 * Control Manager status, registration and snapshot calls answer; the news feed (stubs/newsfeed,
 * served over HTTP) read by its job is described, listed and its entries deleted.
 */
class RestIntegrationsJobTest {

    /**
     * The session travels inside the JSON body as sessionId, so the session argument of rest is
     * null; the API key is a fixed value.
     */
    private static HttpResponse<String> register(String sID, String type, String url) throws Exception {
        return RunningManager.rest("POST", "integration/registerService", null, "{\"serviceInfo\":{\"sessionId\":\"" + sID + "\",\"serviceType\":\""
                + type + "\",\"serviceUrl\":\"" + url + "\",\"apiKey\":\"rl8-key\"}}");
    }

    @Test
    void servicesAndSuspiciousObjectsAreRefusedLocally() throws Exception {
        String sID = RunningManager.restSignIn();
        HttpResponse<String> unknown = register(sID, "NO_SUCH_SERVICE", "https://localhost:1/");
        // An unknown service type ends in 500, and the body must name the type that was sent.
        assertEquals(500, unknown.statusCode());
        assertTrue(unknown.body().contains("NO_SUCH_SERVICE"), unknown.body());
        HttpResponse<String> unreachable = register(sID, "DDAN", "https://localhost:1/");
        assertEquals(500, unreachable.statusCode());
        // A known type at a loopback address on port 1 also ends in 500, and the body must echo
        // that URL.
        assertTrue(unreachable.body().contains("https://localhost:1/"), unreachable.body());
        // A session ID that does not exist is refused with 403 before the type or URL come into
        // play.
        assertEquals(403, register("not-a-session", "DDAN", "https://localhost:1/").statusCode());

        HttpResponse<String> update = RunningManager.rest("POST", "suspicious-objects?update=true&deploy=false", sID, null);
        assertEquals(400, update.statusCode());
        // The refusal must name the setting enableSuspiciousObjectListDetection, while clearing
        // the list with DELETE still answers 204.
        assertTrue(update.body().contains("enableSuspiciousObjectListDetection"), update.body());
        assertEquals(204, RunningManager.rest("DELETE", "suspicious-objects", sID, null).statusCode());
    }

    @Test
    void controlManagerStatusAndSnapshot() throws Exception {
        String sID = RunningManager.restSignIn();
        // These calls take the session as the sID query parameter instead of the session argument.
        HttpResponse<String> status = RunningManager.rest("GET", "integration/CM/serverStatus?sID=" + sID, null, null);
        assertEquals(200, status.statusCode());
        // Checks only that the status body has some substance (over 100 characters), not its
        // fields.
        assertTrue(status.body().length() > 100, status.body());
        assertEquals(200, RunningManager.rest("GET", "integration/CM/getHostsRegistration?checkNew=true&sID=" + sID, null, null).statusCode());
        assertEquals(200, RunningManager.rest("GET", "integration/CM/deviceStatus?full=true&sID=" + sID, null, null).statusCode());
        assertEquals(204, RunningManager.rest("DELETE", "integration/CM/clearSnapshot?sID=" + sID, null, null).statusCode());
    }

    @Test
    void theNewsFeedListsTheEntriesOfTheFeedAndLeavesOutADeletedOne() throws Exception {
        // The path is relative to the working directory, so the test must run from a directory
        // whose parent holds stubs/newsfeed.
        byte[] json = Files.readAllBytes(Paths.get("../stubs/newsfeed/newsfeed.json"));
        // Port 0 lets the system pick a free port; the backlog 0 takes the system default.
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/newsfeed.json", exchange -> {
            // The length sent is the exact byte count of the file, and closing the body stream in
            // try-with-resources ends the exchange.
            exchange.sendResponseHeaders(200, json.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(json);
            }
        });
        site.start();
        RunningManager.baseUrl();
        try {
            ManagerGlobals.getProperties().setProperty(NewsFeedUpdateJob.NEWS_FEED_URL_PROPERTY,
                    "http://localhost:" + site.getAddress().getPort() + "/newsfeed.json");
            NewsFeedUpdateJob job = new NewsFeedUpdateJob(Tenants.getT0SystemContext());
            job.run();
            // String.valueOf turns a null failure into "null", so the message never breaks the
            // assertion.
            assertFalse(job.isFailed(), String.valueOf(job.getFailure()));
        } finally {
            // Runs even when the job fails, so the property and the server never outlive this
            // test.
            ManagerGlobals.getProperties().remove(NewsFeedUpdateJob.NEWS_FEED_URL_PROPERTY);
            site.stop(0);
        }

        // 104 is for on-premises deployments only; this one runs as a marketplace instance.
        String sID = RunningManager.restSignIn();
        // After the update there are three new entries and one of them is critical; the expected
        // text is compared in full.
        assertEquals("{\"DescribeNewsFeedResponse\":{\"hasCriticalEntry\":true,\"hasCommunicationError\":false,\"newEntries\":3}}",
                RunningManager.rest("GET", "newsfeed?background=true", sID, null).body());
        String entries = RunningManager.rest("GET", "newsfeed/entries", sID, null).body();
        // The regex needs 101, then the critical 102, then 103 in that order, and 104 must not
        // appear at all.
        assertTrue(entries.matches(".*\"ID\":101}.*\"critical\":true,\"ID\":102}.*\"ID\":103}.*") && !entries.contains("\"ID\":104"), entries);
        // 104 was never listed, so deleting it answers 404, while deleting the listed 102 answers
        // 204.
        assertEquals(404, RunningManager.rest("DELETE", "newsfeed/entries/104", sID, null).statusCode());
        assertEquals(204, RunningManager.rest("DELETE", "newsfeed/entries/102", sID, null).statusCode());
        // With 102 gone the critical flag drops to false; newEntries must now read 0.
        assertEquals("{\"DescribeNewsFeedResponse\":{\"hasCriticalEntry\":false,\"hasCommunicationError\":false,\"newEntries\":0}}",
                RunningManager.rest("GET", "newsfeed", sID, null).body());
        assertFalse(RunningManager.rest("GET", "newsfeed/entries", sID, null).body().contains("\"ID\":102"));
        // below 103, nearest first: the deleted 102 only with all
        assertTrue(RunningManager.rest("GET", "newsfeed/entries?all=true&entryID=103&entryIDOp=lt&maxItems=1", sID, null).body()
                .matches(".*\"newsEntries\":\\[\\{[^\\]]*\"ID\":102}\\].*"));
        // Without all=true the deleted 102 is skipped, so the one entry below 103 is 101.
        assertTrue(RunningManager.rest("GET", "newsfeed/entries?entryID=103&entryIDOp=lt&maxItems=1", sID, null).body()
                .matches(".*\"newsEntries\":\\[\\{[^\\]]*\"ID\":101}\\].*"));
        // an operator it does not know: nothing in the window
        HttpResponse<String> unknown = RunningManager.rest("GET", "newsfeed/entries?entryID=103&entryIDOp=bogus", sID, null);
        // An unknown operator is not an error: the call answers 200 with an empty entry list.
        assertTrue(unknown.statusCode() == 200 && unknown.body().contains("\"newsEntries\":[]"), unknown.body());
    }
}
