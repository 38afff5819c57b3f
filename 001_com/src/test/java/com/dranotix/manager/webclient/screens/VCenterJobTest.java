package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * S10: the vCenter wizard checks the server it is given: an unreachable one sends it back to its
 * first step; the vCenter stand-in (stubs/vcenter, Debian's govmomi simulator) is added, its
 * certificate accepted, and its ESX servers and machines imported as computers of its group.
 */
class VCenterJobTest {

    @Test
    void wizardRefusesAnUnreachableVCenter() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("command", "NEXTORFINISH");
        fields.put("name", "Unreachable vCenter");
        fields.put("serverType", "1");
        fields.put("serverAddrexx", "127.0.0.1");
        fields.put("serverPort", "1");
        fields.put("serverAcct", "administrator@vsphere.local");
        fields.put("serverPass", "secret");
        Map<String, String> checking = RunningManager.hiddenFields(RunningManager.submit(client, "VirtualWizard.screen", fields).body());
        assertEquals("1", checking.get("step"));

        RunningManager.awaitProgress(client, checking.get("guid"));
        checking.put("command", "NEXTORFINISH");
        String page = RunningManager.post(client, "VirtualWizard.screen", checking).body();
        assertEquals("0", RunningManager.hiddenFields(page).get("step"));
        assertTrue(page.contains("<div id=\"message\" class=\"alert-message error\">error.unableToEstablishVirtualConnection"), page);
    }

    @Test
    void wizardImportsTheComputersOfAVCenter() throws Exception {
        assumeTrue(new File("/usr/share/gocode/src/github.com/vmware/govmomi/simulator").isDirectory(),
                "golang-go and golang-github-vmware-govmomi-dev are not installed");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process vCenter = new ProcessBuilder("sh", "../stubs/vcenter/run.sh", "-l", "127.0.0.1:" + port).redirectErrorStream(true).start();
        try {
            String line = new BufferedReader(new InputStreamReader(vCenter.getInputStream())).readLine();
            assertTrue(line != null && line.startsWith("vCenter simulator at"), String.valueOf(line));

            HttpClient client = RunningManager.signedIn();
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("command", "NEXTORFINISH");
            fields.put("name", "Simulated vCenter");
            fields.put("serverType", "1");
            fields.put("serverAddrexx", "127.0.0.1");
            fields.put("serverPort", String.valueOf(port));
            fields.put("serverAcct", "user");
            fields.put("serverPass", "pass");
            fields.put("vCenterOnly", "true");
            Map<String, String> form = RunningManager.formFields(RunningManager.submit(client, "VirtualWizard.screen", fields).body());
            RunningManager.awaitProgress(client, form.get("guid"));
            form.put("command", "NEXTORFINISH");
            form = RunningManager.formFields(RunningManager.post(client, "VirtualWizard.screen", form).body());
            // The simulator's own certificate is offered and accepted; the check runs again.
            assertTrue(!form.get("serverCertificate").isEmpty(), form.toString());
            form.put("command", "NEXTORFINISH");
            form = RunningManager.formFields(RunningManager.post(client, "VirtualWizard.screen", form).body());
            // 1 check, 2 NSX (none), 3 to 5 counting, 6 summary, 8 import, 9 done.
            for (String awaited : new String[] { "1", "2", "3", "5", "6", "8", "9" }) {
                assertEquals(awaited, form.get("step"));
                if (awaited.equals("1") || awaited.equals("5") || awaited.equals("8")) {
                    RunningManager.awaitProgress(client, form.get("guid"));
                }
                form.put("command", "NEXTORFINISH");
                form = RunningManager.formFields(RunningManager.post(client, "VirtualWizard.screen", form).body());
            }
            String computers = RunningManager.get(client, "Hosts.screen").body();
            for (String computer : new String[] { "DC0_H0", "DC0_C0_H1", "DC0_H0_VM0", "DC0_C0_RP0_VM1" }) {
                assertTrue(computers.contains(">" + computer + "<"), computer);
            }
        } finally {
            vCenter.destroy();
        }
    }
}
