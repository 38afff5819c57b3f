/*
 * Checks that the computers' open-port scan reports a listening port and leaves out one where
 * nothing listens. A loopback address is registered as a computer, and its advanced settings point
 * it to a new port list that holds both ports. The test then starts the scan from the computers
 * list and polls the computer's firewall status until the scan can no longer be cancelled. The
 * listening socket stays open for the whole try block so that it accepts connections while the
 * scan runs.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * The computers' Scan for Open Ports action scans the computer's ports to scan (here a port list given
 * in its settings): the port that takes a connection is shown on the computer's firewall status, the closed
 * one is not, and the scan is no longer pending.
 */
class ScanForOpenPortsJobTest {

    @Test
    void scanShowsTheOpenPortOfTheComputer() throws Exception {
        InetAddress address = InetAddress.getByName("127.0.24.1");
        try (ServerSocket open = new ServerSocket()) {
            open.bind(new InetSocketAddress(address, 0));
            // The second port is bound and closed at once, so it was free a moment ago and nothing
            // listens on it during the scan.
            int closed;
            try (ServerSocket other = new ServerSocket()) {
                other.bind(new InetSocketAddress(address, 0));
                closed = other.getLocalPort();
            }
            HttpClient client = RunningManager.signedIn();
            RunningManager.addComputer(client, "127.0.24.1");
            int hostID = RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "127.0.24.1");
            // Port list items are separated by a newline, one port per line.
            String portList = RunningManager.submit(client, "PortListProperties.screen",
                    Map.of("command", "SAVE", "name", "S06 Scanned", "items", open.getLocalPort() + "\n" + closed)).body();
            // The advanced settings page's URL is taken from the link that the computer editor
            // opens it with.
            String settingsPage = RunningManager.opener(RunningManager.get(client, "ComputerEditor.screen?hostID=" + hostID).body(), "AdvancedSettings");
            Map<String, String> settings = RunningManager.formFields(RunningManager.get(client, settingsPage).body());
            // The setting points at the new list as "PORTLISTID:" followed by the ID taken from
            // the saved page's hidden fields.
            settings.put("settings_configuration_portsToScan", "PORTLISTID:" + RunningManager.hiddenFields(portList).get("portListID"));
            settings.put("command", "SAVE");
            RunningManager.post(client, settingsPage, settings);

            RunningManager.submit(client, "Hosts.screen", Map.of("command", "COM_PELSAVIO_DS_NETWORK_SCANFOROPENPORTS", "cmdArguments", String.valueOf(hostID)));
            String status = "";
            // Polls up to 60 × 500 ms = 30 s until the status shows the scan can no longer be
            // cancelled, then checks what it found.
            for (int i = 0; i < 60 && !status.contains("canCancelPortScan=\"false\""); i++) {
                Thread.sleep(500);
                status = RunningManager.get(client, "com.pelsavio.ds.network--FirewallStatus.rpc?hostID=" + hostID).body();
            }
            assertTrue(status.contains("portScanScannedPorts=\"S06 Scanned\"") && status.contains("port=\"" + open.getLocalPort() + "\" protocol=\"tcp\""), status);
            assertFalse(status.contains("port=\"" + closed + "\""), status);
        }
    }
}
