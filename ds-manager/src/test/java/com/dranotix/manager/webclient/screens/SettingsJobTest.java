package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * A syslog configuration pointing at a UDP port of this test is saved and listed; the system
 * settings take it as the system events' syslog configuration (saved and read back), and the next
 * sign-in event reaches the port as a CEF line sent by the manager's syslog sender, as do the test
 * messages of the configuration's test connection and the creation of a policy whose name ends with
 * a pipe, its fields still separated. A proxy is saved, read back in the settings'
 * proxies frame and deleted there; the global environment variables and, in the service's
 * environment, the quick setup cleanup open from the settings. The default appliance agent
 * version is one of the agents of the newest appliance that deploys on ESX 5.
 */
class SettingsJobTest {

    @Test
    void systemEventsAreForwardedToTheSyslogConfigurationSavedInTheSettings() throws Exception {
        HttpClient client = RunningManager.signedIn();
        try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("command", "SAVE");
            fields.put("name", "Local SIEM");
            fields.put("serverName", "127.0.0.1");
            fields.put("serverPort", String.valueOf(syslog.getLocalPort()));
            fields.put("transport", "0");
            fields.put("eventFormat", "1");
            fields.put("facility", "16");
            RunningManager.submit(client, "SyslogProperties.screen", fields);

            String list = RunningManager.get(client, "SyslogConfigurations.screen").body();
            Matcher row = Pattern.compile("data-id=\"(\\d+)\"[^>]*><td>Local SIEM</td><td>[^<]*</td><td>[^<]*</td><td>127.0.0.1</td><td>"
                    + syslog.getLocalPort() + "</td>").matcher(list);
            assertTrue(row.find(), list);
            String setting = "SYSLOGCONFIGURATIONID:" + row.group(1);

            Map<String, String> settings = RunningManager.formFields(RunningManager.get(client, "Settings.screen").body());
            settings.put("settings_configuration_syslogConfigurationID", setting);
            settings.put("command", "SAVE");
            RunningManager.post(client, "Settings.screen", settings);
            Map<String, String> saved = RunningManager.formFields(RunningManager.get(client, "Settings.screen").body());
            assertEquals(setting, saved.get("settings_configuration_syslogConfigurationID"));

            RunningManager.signedIn();
            syslog.setSoTimeout(30000);
            byte[] buffer = new byte[8192];
            String signIn = null;
            while (signIn == null) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    syslog.receive(packet);
                } catch (SocketTimeoutException e) {
                    throw new AssertionError("no sign-in event reached the syslog port", e);
                }
                String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (line.contains("|108|")) {
                    signIn = line;
                }
            }
            assertTrue(signIn.startsWith("<"), signIn);
            assertTrue(signIn.contains("CEF:0|"), signIn);
            assertTrue(signIn.contains("target=" + RunningManager.USERNAME), signIn);

            // the UDP configuration's test connection sends its test messages (event 0) as datagrams
            fields.put("command", "TEST_CONNECTION");
            String tested = RunningManager.submit(client, "SyslogProperties.screen", fields).body();
            assertTrue(tested.contains("syslogProperties.testConnection.success"), tested);
            String test = "";
            while (!test.contains("|0|")) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                syslog.receive(packet);
                test = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            }
            assertTrue(test.contains("suser=" + RunningManager.USERNAME), test);

            // a field whose value ends with a pipe is still followed by the separator
            RunningManager.addPolicy(client, "Syslog policy |", Map.of());
            String created = "";
            while (!created.contains("target=Syslog policy |")) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                syslog.receive(packet);
                created = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            }
            assertTrue(created.contains("target=Syslog policy | targetID="), created);
        }
    }

    @Test
    void proxyIsSavedAndReadBack() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("command", "SAVE");
        fields.put("name", "Office proxy");
        fields.put("protocol", "2");
        fields.put("address", "127.0.0.1");
        fields.put("port", "1080");
        fields.put("requireAuthentication", "true");
        fields.put("userName", "proxyuser");
        fields.put("proxyPassword", "Proxy-pass-1");
        RunningManager.submit(client, "ProxyProperties.screen", fields);

        // The proxies' list is a frame of the settings.
        String settings = RunningManager.get(client, "Settings.screen").body();
        Matcher frame = Pattern.compile("<iframe src=\"(ProxyServers\\.screen[^\"]*)\"").matcher(settings);
        assertTrue(frame.find(), settings);
        String list = RunningManager.get(client, frame.group(1)).body();
        Matcher row = Pattern.compile("data-id=\"(\\d+)\"[^>]*><td>Office proxy</td><td>[^<]*</td><td>[^<]*</td><td>127.0.0.1</td><td>1080</td>").matcher(list);
        assertTrue(row.find(), list);
        Map<String, String> saved = RunningManager.formFields(RunningManager.get(client, "ProxyProperties.screen?proxyID=" + row.group(1)).body());
        assertEquals("2", saved.get("protocol"));
        assertEquals("proxyuser", saved.get("userName"));
        assertEquals("true", saved.get("requireAuthentication"));

        // deleted from the list, which then refreshes the settings around it
        Map<String, String> delete = RunningManager.hiddenFields(list);
        delete.put("command", "DELETE");
        delete.put("cmdArguments", row.group(1));
        String deleted = RunningManager.post(client, frame.group(1), delete).body();
        assertTrue(deleted.contains("window.parent.post(") && !deleted.contains("Office proxy"), deleted);
    }

    @Test
    void theDefaultApplianceAgentVersionIsAnAgentOfTheNewestApplianceForESX5() throws Exception {
        // an appliance for ESX 5 and a newer one for ESX 6 (RedHat_EL7), with an agent package of each one's platform
        RunningManager.updateDatabase("INSERT INTO agentinstallers (name, platform, version, agenttype, fingerprint, downloaded, releasetype, notes) VALUES"
                + " ('Appliance-RedHat_EL6-9.6.0-5', 'RedHat_EL6', '9.6.0.5', 3, 'G2:01', now(), 0, ''),"
                + " ('Appliance-RedHat_EL7-20.0.0-5', 'RedHat_EL7', '20.0.0.5', 3, 'G2:02', now(), 0, ''),"
                + " ('Agent-RedHat_EL6-9.6.0-7.x86_64', 'RedHat_EL6 x86_64', '9.6.0.7', 6, 'G2:03', now(), 0, ''),"
                + " ('Agent-RedHat_EL7-20.0.0-7.x86_64', 'RedHat_EL7 x86_64', '20.0.0.7', 6, 'G2:04', now(), 0, '')");
        HttpClient client = RunningManager.signedIn();
        String field = "settings_configuration_defaultApplianceAgentVersion";
        Map<String, String> settings = RunningManager.formFields(RunningManager.get(client, "Settings.screen").body());
        try {
            // a version is taken only when it is one of the choices, the agents of the ESX 5 appliance's platform
            settings.put(field, "9.6.0.7");
            settings.put("command", "SAVE");
            RunningManager.post(client, "Settings.screen", settings);
            assertEquals("9.6.0.7", RunningManager.formFields(RunningManager.get(client, "Settings.screen").body()).get(field));
        } finally {
            settings.put(field, "");
            RunningManager.post(client, "Settings.screen", settings);
            RunningManager.updateDatabase("DELETE FROM agentinstallers WHERE fingerprint LIKE 'G2:%'");
        }
    }

    @Test
    void theGlobalEnvironmentVariablesOpenFromTheSettings() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String variables = RunningManager.get(client, RunningManager.opener(RunningManager.get(client, "Settings.screen").body(), "EnvironmentVariables")).body();
        assertEquals("", RunningManager.hiddenFields(variables).get("securityProfileID"));
        assertTrue(variables.contains("value=\"environmentVariables.new\""), variables);
    }

    @Test
    void theQuickSetupNoteOfTheServiceLinksItsCleanupList() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String hidden = RunningManager.get(client, "Hidden.screen").body();
        Matcher field = Pattern.compile("title=\"settings.configuration.environment\">[^<]*</th>\\s*<td><input type=\"hidden\" name=\"(___[0-9a-f]+)_Flag\"[^>]*>\\s*"
                + "<input type=\"text\" name=\"\\1\" value=\"(\\d*)\"").matcher(hidden);
        assertTrue(field.find(), hidden);
        Map<String, String> form = RunningManager.hiddenFields(hidden);
        form.put("command", "SAVE");
        form.put(field.group(1) + "_Flag", "true");
        form.put(field.group(1), "2"); // the service's environment, whose settings show the note
        RunningManager.post(client, "Hidden.screen", form);
        try {
            String cleanup = RunningManager.get(client, RunningManager.opener(RunningManager.get(client, "Settings.screen").body(), "QuickSetupCleanup")).body();
            assertTrue(cleanup.contains("<p>quickSetupCleanup.intro</p>"), cleanup);
        } finally {
            form.put(field.group(1), field.group(2));
            RunningManager.post(client, "Hidden.screen", form);
        }
    }
}
