package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * The vCenter wizard checks the server it is given: an unreachable one sends it back to its
 * first step; the vCenter stand-in (stubs/vcenter, Debian's govmomi simulator) is added, its
 * certificate accepted, and its ESX servers and machines imported as computers of its group; one
 * added through /api/vcenterconnectors has them imported by its virtual thread; the Computers
 * menu synchronizes the imported vCenter and removes it with its group and computers, refreshing the
 * Computers tree; the menu's Properties opens the vCenter's properties.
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

    /** A connector that is gone (deleted, or never added) is not found. */
    @Test
    void deletingAConnectorThatIsGoneIsNotFound() throws Exception {
        assertEquals(404, RunningManager.api("DELETE", "vcenterconnectors/999999", RunningManager.apiSignIn(), null).statusCode());
    }

    /** Reading a connector that is gone answers 404 as well. */
    @Test
    void describingAConnectorThatIsGoneIsNotFound() throws Exception {
        assertEquals(404, RunningManager.api("GET", "vcenterconnectors/999999", RunningManager.apiSignIn(), null).statusCode());
    }

    /** A stored connector whose address no longer resolves leaves the address of another in use. */
    @Test
    void anAddressInUseIsRefusedBesideAConnectorThatNoLongerResolves() throws Exception {
        RunningManager.updateDatabase("INSERT INTO virtuals (serveraddress, serverport, userid, password, clientadminid, clientpassword, nsxmanagerid,"
                + " vmkip, dsvaip, subnetmask, version, build) VALUES ('nohost.invalid', 443, 'user', '', 0, '', 0, '', '', '', '', ''),"
                + " ('127.0.0.6', 443, 'user', '', 0, '', 0, '', '', '', '', '')");
        try {
            HttpResponse<String> added = RunningManager.api("POST", "vcenterconnectors", RunningManager.apiSignIn(), "{\"vCenter\":{\"name\":\"Second vCenter\","
                    + "\"host\":\"127.0.0.6\",\"port\":443,\"username\":\"user\",\"password\":\"cGFzcw==\"}}");
            assertEquals(400, added.statusCode());
            assertTrue(added.body().contains("error.virtualAddressInUse"), added.body());
        } finally {
            RunningManager.updateDatabase("DELETE FROM virtuals WHERE serveraddress IN ('nohost.invalid', '127.0.0.6')");
        }
    }

    /** A free port for the vCenter stand-in (the test is skipped without Debian's Go packages). */
    private static int vCenterPort() throws Exception {
        assumeTrue(new File("/usr/share/gocode/src/github.com/vmware/govmomi/simulator").isDirectory(),
                "golang-go and golang-github-vmware-govmomi-dev are not installed");
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Process startVCenter(int port) throws Exception {
        Process vCenter = new ProcessBuilder("sh", "../stubs/vcenter/run.sh", "-l", "127.0.0.1:" + port).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(vCenter.getInputStream())).readLine();
        assertTrue(line != null && line.startsWith("vCenter simulator at"), String.valueOf(line));
        return vCenter;
    }

    @Test
    void wizardImportsTheComputersOfAVCenter() throws Exception {
        int port = vCenterPort();
        Process vCenter = startVCenter(port);
        try {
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

            // synchronized from its item in the Computers menu, then removed with its group and computers
            // through the menu's button, which acts for a vCenter's own group, and the removal wizard
            String menu = RunningManager.get(client, "ComputersMenu.screen").body();
            Matcher item = Pattern.compile("id=\"menu_(\\w+?)(\\d+)_text\"[^>]*>Simulated vCenter<").matcher(menu);
            Matcher button = Pattern.compile("indexOf\\('(\\w+)'\\) != 0\\) \\{ return; \\}\\s+windowOpen\\('(VirtualConversion\\.screen\\?hostGroupID=)'")
                    .matcher(menu);
            assertTrue(item.find() && button.find() && item.group(1).equals(button.group(1)), menu);
            // its properties, from the menu's Properties, which opens them for a vCenter's own group
            Matcher properties = Pattern.compile("indexOf\\('(\\w+)'\\) == 0\\) \\{\\s+windowOpen\\('VirtualProperties\\.screen").matcher(menu);
            assertTrue(properties.find() && item.group(1).equals(properties.group(1)), menu);
            assertTrue(RunningManager.get(client, RunningManager.opener(menu, "VirtualProperties") + item.group(2)).body().contains("value=\"Simulated vCenter\""));
            form = RunningManager.hiddenFields(menu);
            String selected = item.group(1) + item.group(2);
            form.putAll(Map.of("command", "SYNCHRONIZE_VIRTUAL", "cmdArguments", selected, "menu_selected", selected));
            assertTrue(RunningManager.post(client, "ComputersMenu.screen", form).body().contains("all.virtual.synchronizeComplete"));
            form = RunningManager.hiddenFields(RunningManager.get(client, button.group(2) + item.group(2)).body());
            form.put("choice", String.valueOf(VirtualConversionBean.CHOICE_DELETE));
            // 1 the confirmation, 2 the removal's progress, 3 done
            for (String step : new String[] { "1", "2", "3" }) {
                form.put("command", "NEXTORFINISH");
                form = RunningManager.hiddenFields(RunningManager.post(client, "VirtualConversion.screen", form).body());
                assertEquals(step, form.get("step"));
                if (step.equals("2")) {
                    RunningManager.awaitProgress(client, form.get("guid"));
                }
            }
            form.put("command", "NEXTORFINISH");
            String closing = RunningManager.post(client, "VirtualConversion.screen", form).body();
            assertTrue(closing.contains("window.opener.parent.menu.post(&#39;REFRESH&#39;"), "the Computers tree is refreshed: " + closing);
            assertFalse(RunningManager.get(client, "Hosts.screen").body().contains(">DC0_H0<"));
            assertFalse(RunningManager.get(client, "ComputersMenu.screen").body().contains(">Simulated vCenter<"));
        } finally {
            // an address serves one vCenter (the other tests add theirs): removed here if the menu did not
            Map<String, String> session = RunningManager.apiSignIn();
            Matcher added = Pattern.compile("\"id\":(\\d+),\"vCenter\":\\{[^}]*\"name\":\"Simulated vCenter\"")
                    .matcher(RunningManager.api("GET", "vcenterconnectors", session, null).body());
            if (added.find()) {
                RunningManager.api("DELETE", "vcenterconnectors/" + added.group(1), session, null);
            }
            vCenter.destroy();
        }
    }

    /**
     * The vCenter's virtual thread, (re)started by the connector's add through /api, imports its
     * computers; its properties are saved under a new name. The connector and the certificate it
     * trusted are removed afterwards, for the wizard's tests (an address serves one vCenter; the
     * wizard offers an untrusted certificate).
     */
    @Test
    void apiAddImportsTheComputersOfAVCenter() throws Exception {
        int port = vCenterPort();
        Process vCenter = startVCenter(port);
        Map<String, String> session = RunningManager.apiSignIn();
        String certificateID = null;
        String virtualID = null;
        try {
            if (!RunningManager.api("GET", "certificates", session, null).body().contains("\"subjectDN\":\"O=Acme Co\"")) {
                String target = RunningManager.api("GET", "certificates/target?URL=https://127.0.0.1:" + port, session, null).body();
                Matcher certificate = Pattern.compile("\"certificate\":(\"(?:[^\"\\\\]|\\\\.)*\")").matcher(target);
                assertTrue(certificate.find(), target);
                certificateID = id("ID", RunningManager.api("POST", "certificates", session,
                        "{\"certificate\":" + certificate.group(1) + ",\"purpose\":\"SSL\"}"));
            }
            virtualID = id("id", RunningManager.api("POST", "vcenterconnectors", session, "{\"vCenter\":{\"name\":\"API vCenter\","
                    + "\"host\":\"127.0.0.1\",\"port\":" + port + ",\"username\":\"user\",\"password\":\"cGFzcw==\"}}"));
            Matcher group = Pattern.compile("\"virtualID\":" + virtualID + ",\"ID\":(\\d+)")
                    .matcher(RunningManager.api("GET", "computergroups", session, null).body());
            assertTrue(group.find());
            String computers = "";
            for (String computer : new String[] { "DC0_H0", "DC0_C0_H1", "DC0_H0_VM0", "DC0_C0_RP0_VM1" }) {
                Pattern inGroup = Pattern.compile("\"hostName\":\"" + computer + "\"[^}]*\"groupID\":" + group.group(1) + ",");
                for (int i = 0; i < 60 && !inGroup.matcher(computers).find(); i++) {
                    Thread.sleep(1000);
                    computers = RunningManager.api("GET", "computers?expand=none", session, null).body();
                }
                assertTrue(inGroup.matcher(computers).find(), computer + " " + computers);
            }

            // its properties, saved as shown under a new name
            HttpClient client = RunningManager.signedIn();
            Map<String, String> form = RunningManager.formFields(RunningManager.get(client, "VirtualProperties.screen?hostGroupID=" + group.group(1)).body());
            form.put("name", "Renamed API vCenter");
            form.put("command", "SAVE");
            String saved = RunningManager.post(client, "VirtualProperties.screen", form).body();
            assertFalse(saved.contains("alert-message error"), saved);
            assertTrue(RunningManager.api("GET", "vcenterconnectors/" + virtualID, session, null).body().contains("\"name\":\"Renamed API vCenter\""));
        } finally {
            if (virtualID != null) {
                RunningManager.api("DELETE", "vcenterconnectors/" + virtualID, session, null);
            }
            if (certificateID != null) {
                RunningManager.api("DELETE", "certificates/" + certificateID, session, null);
            }
            vCenter.destroy();
        }
    }

    /** The ID (the named field) of the object a 200 answer holds. */
    private static String id(String field, HttpResponse<String> response) {
        Matcher id = Pattern.compile("\"" + field + "\":(\\d+)").matcher(response.body());
        assertTrue(response.statusCode() == 200 && id.find(), response.body());
        return id.group(1);
    }
}
