/*
 * Exercises the shared objects that other settings refer to: IP lists, port lists, schedules, scan
 * cache settings and asset importances. Each object is saved through its properties screen and
 * then found again on its list. Where a round trip is checked, the object is reopened by the ID
 * read from the page that came back from the save. All steps run in order on one signed-in client,
 * since each check needs the object saved just before it.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * IP lists, port lists, schedules and scan cache settings are made in their properties
 * screens, listed, opened again with what was saved, and a list of bad addresses is refused; an
 * asset importance is listed from the policies menu.
 */
class CommonObjectsJobTest {

    /** Saves a new object in its properties screen (Apply); the page it comes back with. */
    private static String create(HttpClient client, String screen, Map<String, String> fields) throws Exception {
        // The fields are copied into a HashMap because callers pass Map.of maps, which are
        // immutable: calling put on them would throw UnsupportedOperationException.
        Map<String, String> form = new HashMap<>(fields);
        // SAVE is the command that stores the object. The caller's own command, if it gave one, is
        // replaced.
        form.put("command", "SAVE");
        return RunningManager.submit(client, screen, form).body();
    }

    @Test
    void commonObjectsAreSavedListedAndReopened() throws Exception {
        HttpClient client = RunningManager.signedIn();

        String ipList = create(client, "IPListProperties.screen", Map.of("name", "S12 Office", "items", "10.0.0.0/8\n192.168.1.1"));
        // The new list's ID comes from the page returned by the save, so the reopen and the
        // refused save below both act on this list.
        String ipListID = RunningManager.hiddenFields(ipList).get("iPListID");
        assertTrue(RunningManager.get(client, "IPLists.screen").body().contains("S12 Office"));
        // Matching the text up to the closing textarea tag shows that both entries and the newline
        // between them are stored and shown in order.
        assertTrue(RunningManager.get(client, "IPListProperties.screen?iPListID=" + ipListID).body().contains("10.0.0.0/8\n192.168.1.1</textarea>"));
        // A prefix length of 99 cannot be valid, because an IPv4 prefix is at most 32 bits, so the
        // save must come back with the list error.
        String refused = RunningManager.submit(client, "IPListProperties.screen?iPListID=" + ipListID,
                Map.of("command", "SAVE", "name", "S12 Office", "items", "10.0.0.0/99")).body();
        assertTrue(refused.contains("error.invalidListOfIPs"), "bad addresses accepted");

        create(client, "PortListProperties.screen", Map.of("name", "S12 Web ports", "items", "80\n443\n8000-8080"));
        assertTrue(RunningManager.get(client, "PortLists.screen").body().contains("S12 Web ports"));

        // The string is 8 + 10 + 150 = 168 characters, one for each hour of a 7 × 24 week. Only
        // the ten hours 8 through 17 of the first day are set.
        String hours = "00000000" + "1111111111" + "0".repeat(150);
        String schedule = create(client, "ScheduleProperties.screen", Map.of("name", "S12 Office hours", "hourOfWeek", hours));
        String scheduleID = RunningManager.hiddenFields(schedule).get("scheduleID");
        assertTrue(RunningManager.get(client, "Schedules.screen").body().contains("S12 Office hours"));
        // The reopened screen must hand back the same 168 characters unchanged.
        assertEquals(hours, RunningManager.hiddenFields(RunningManager.get(client, "ScheduleProperties.screen?scheduleID=" + scheduleID).body())
                .get("hourOfWeek"));

        String cache = create(client, "ScanCachePolicyObjectProperties.screen", Map.of("name", "S12 Cache", "expiryTime", "3600"));
        String cacheID = RunningManager.hiddenFields(cache).get("scanCachePolicyObjectID");
        // The address of the scan cache list is not written here. It is taken from the Settings
        // page through opener.
        String caches = RunningManager.opener(RunningManager.get(client, "Settings.screen").body(), "ScanCachePolicyObjects");
        assertTrue(RunningManager.get(client, caches).body().contains("S12 Cache"));
        assertEquals("3600", PolicyEditorJobTest.selected(
                RunningManager.get(client, "ScanCachePolicyObjectProperties.screen?scanCachePolicyObjectID=" + cacheID).body(), "expiryTime"));

        // The rank of 90 is checked on the list, right after the name.
        create(client, "HostAssetImportanceProperties.screen", Map.of("name", "S12 Crown jewels", "rank", "90"));
        String importances = RunningManager.opener(RunningManager.get(client, "PoliciesMenu.screen").body(), "HostAssetImportances");
        assertTrue(RunningManager.get(client, importances).body().contains("<td>S12 Crown jewels</td><td>90</td>"));
    }
}
