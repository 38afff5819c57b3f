/*
 * Adds a computer named localhost with a signed-in client and reads its host ID from the Hosts
 * screen. It then calls three status RPCs with that ID. The host must exist before the RPCs, and
 * the ID from the table is what ties them to it. Responses are compared as strings, so attribute
 * order and exact spelling matter.
 */
package com.dranotix.manager.webclient.rpcs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * Host status polling: the status panes of a computer (no agent) refresh through the
 * HostGeneralStatus, ComponentVer and GetEventsStatus RPCs.
 */
class HostStatusJobTest {

    @Test
    void statusRpcsDescribeTheComputer() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.addComputer(client, "localhost");
        int hostID = RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "localhost");

        String general = RunningManager.get(client, "HostGeneralStatus.rpc?hostID=" + hostID).body();
        assertTrue(general.startsWith("<RPC request=\"HostGeneralStatus\"><HostStatus "), general);
        assertTrue(general.contains("isAgentActivated=\"false\""), general);
        // (?s) lets .* cross line breaks. The last used address must be localhost's loopback
        // address, either in IPv4 or in the long IPv6 form.
        assertTrue(general.matches("(?s).*lastIPUsed=\"(127\\.0\\.0\\.1|0:0:0:0:0:0:0:1)\".*"), "the address of the name is not kept: " + general);
        // The status pane's HTML is carried escaped inside the XML attribute, hence the &lt;td&gt;
        // entities.
        assertTrue(general.contains("&lt;td&gt;localhost&lt;/td&gt;"), "the status pane does not name the computer");

        String components = RunningManager.get(client, "ComponentVer.rpc?hostID=" + hostID + "&componentHash=-1").body();
        // A computer with no agent offers neither component update nor rollback.
        assertTrue(components.contains("<ComponentVer canComponentUpdate=\"false\" canComponentRollback=\"false\" refresh=\"true\"/>"), components);

        String events = RunningManager.get(client, "GetEventsStatus.rpc?hostID=" + hostID).body();
        // Only the start of the element is checked; the value of canGetEventsNow is not asserted.
        assertTrue(events.contains("<GetEventsStatus canGetEventsNow=\""), events);
    }
}
