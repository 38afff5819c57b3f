package com.pelsavio.ds.containercontrol.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * A container control event a computer's agent reported (a privileged container blocked) is
 * listed with the computer's name and shown by the event viewer. The agent is outside this
 * machine, so its event is written to the database.
 */
class ContainerControlJobTest {

    private static final String HOST = "m07-docker.example.invalid";

    @Test
    void blockedContainerEventIsListedAndViewed() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.addComputer(client, HOST);
        assertEquals(1, RunningManager.updateDatabase("insert into containercontrolevents (logdate, hostid, actiontaken, blockreason, "
                + "imagedigest, dockeraction, repositorytag) select localtimestamp, hostid, 1, 1, 'sha256:0f0f', 'run', ? "
                + "from hosts where hostname = ?", "m07/web:1.0", HOST));

        String events = RunningManager.get(client, "com.pelsavio.ds.containercontrol--ContainerControlEvents.screen").body();
        int at = events.indexOf("<td>m07/web:1.0</td>");
        assertTrue(at > 0, events);
        String row = events.substring(events.lastIndexOf("<tr", at), at);
        assertTrue(row.contains("<td>" + HOST + "</td>"), row);
        int idAt = row.indexOf("data-id=\"") + 9;
        String viewer = RunningManager.get(client, "com.pelsavio.ds.containercontrol--ContainerControlEventViewer.screen?containerControlEventID="
                + row.substring(idAt, row.indexOf('"', idAt))).body();
        assertTrue(viewer.contains("m07/web:1.0") && viewer.contains("sha256:0f0f"), viewer);
    }
}
