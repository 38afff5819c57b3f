/*
 * Calls the /rest endpoints that the console's pages use, with an HttpClient from
 * RunningManager.signedIn() whose cookie store holds the session. Requests go through call(),
 * which sends form-encoded bodies rather than JSON, and the checks look at status codes, exact
 * bodies or body prefixes. The second test reads the session cookie out of the store for the one
 * endpoint that takes it as a query parameter.
 */
package com.pelsavio.ds.platform.rest.internalimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * The /rest calls of the console's own pages, made with the console's session cookie: the
 * status bar, the refresh checks, renaming a dashboard, the system event list, a computer's
 * information, the alert configurations and the software packages.
 */
class RestInternalUIJobTest {

    /**
     * Builds a request to baseUrl + "/rest/" + path with an Accept header that prefers JSON; a
     * non-null form is sent as the body with the form content type, even when empty, while null
     * sends no body and no content type.
     */
    private static HttpResponse<String> call(HttpClient client, String method, String path, String form) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(RunningManager.baseUrl() + "/rest/" + path)).header("Accept", "application/json, */*;q=0.5");
        if (form != null) {
            b.header("Content-Type", "application/x-www-form-urlencoded");
        }
        b.method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String first(String json, String regex) {
        Matcher m = Pattern.compile(regex).matcher(json);
        assertTrue(m.find(), json);
        return m.group(1);
    }

    @Test
    void statusBarRefreshesAndDashboardName() throws Exception {
        HttpClient client = RunningManager.signedIn();
        assertTrue(call(client, "GET", "statusbar/get", null).body().startsWith("{\"statusbar\":{\"warnings\":"));
        assertTrue(call(client, "PUT", "uiutils/menuRefresh", "menuHash=0").body().contains("\"refreshNow\":true"));
        assertTrue(call(client, "PUT", "uiutils/hostRefresh", "hostsViewed=&hostsHash=0").body().startsWith("{\"refresh\":{\"refreshNow\":"));
        assertTrue(call(client, "PUT", "uiutils/alertsRefresh", "processedID=-1").body().contains("\"refreshNow\":true"));
        // The empty form still makes call() send a form request; with nothing downloading the
        // answer is exactly an empty downloadingIds list.
        assertEquals("{\"softwareDownload\":{\"downloadingIds\":[]}}", call(client, "PUT", "uiutils/softwareDownloads", "").body());

        // The dashboard page makes the administrator's first dashboard; only that one may be renamed.
        RunningManager.get(client, "Dashboard.screen");
        boolean renamed = false;
        // Tries dashboard IDs 1 to 20 and stops at the first that answers 200 and echoes that ID
        // with the new name; "RL11+board" is the form encoding of a space, so the name returns as
        // "RL11 board".
        for (int id = 1; id <= 20 && !renamed; id++) {
            HttpResponse<String> r = call(client, "PUT", "uiutils/dashboard", "dashboardId=" + id + "&newName=RL11+board");
            renamed = r.statusCode() == 200 && r.body().equals("{\"dashboard\":{\"id\":" + id + ",\"name\":\"RL11 board\"}}");
        }
        assertTrue(renamed);
        assertTrue(RunningManager.get(client, "Dashboard.screen").body().contains("RL11 board"));
    }

    @Test
    void systemEventsComputerAlertsAndPackages() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String sID = null;
        // The cast needs the client's cookie handler to be a CookieManager, and get() fails if
        // there is none; if several cookies are named sID, the last one wins.
        for (HttpCookie c : ((CookieManager) client.cookieHandler().get()).getCookieStore().getCookies()) {
            if (c.getName().equals("sID")) {
                sID = c.getValue();
            }
        }
        String events = call(client, "GET", "events/systemevent?maxItems=5", null).body();
        // Takes the ID of the first listed event, so at least one system event must exist.
        String eventID = first(events, "\"events\":\\[\\{\"id\":(\\d+)");
        assertTrue(call(client, "GET", "events/systemevent/" + eventID, null).body().contains("\"event\":{\"id\":" + eventID + ","));

        RunningManager.addComputer(client, "rl11-host.example.invalid");
        // The pattern ties the ID to the exact host name, so another host found by the keyword is
        // not picked.
        String hostID = first(call(client, "GET", "hosts?keyWord=rl11-host", null).body(), "\\{\"id\":(\\d+),\"hostname\":\"rl11-host.example.invalid\"");
        assertTrue(call(client, "GET", "hosts/" + hostID + "/hostInfo", null).body().startsWith("{\"host\":{\"agentType\":"));
        assertEquals("false", call(client, "GET", "hosts/" + hostID + "/canAgentConvertToRelay", null).body());

        // This endpoint gets the session ID in the query, taken from the cookie above.
        assertTrue(call(client, "GET", "alert/getAlertTypeConfigurationList?sID=" + sID, null).body().contains("\"alertTypeConfigurationResponse\":[{"));
        assertTrue(call(client, "GET", "softwarepackage/listPackages", null).body().startsWith("["));
    }
}
