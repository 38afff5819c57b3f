package com.pelsavio.ds.network.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * M03: a computer's SSL host configurations are listed (none yet), and the configuration wizard
 * refuses a computer whose agent has not reported a version that inspects SSL, with its own
 * message. Going further needs an activated agent, which is outside this machine; a configuration
 * made with a credential an agent set is deleted from the list. The intrusion prevention page of a
 * computer or a policy opens the list for it.
 */
class SSLHostConfigurationsJobTest {

    private static final String NS = "com.pelsavio.ds.network--";

    @Test
    void wizardRefusesComputerWithoutSupportingAgent() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.addComputer(client, "m03-web.example.invalid");
        String hosts = RunningManager.rest("GET", "hosts?keyWord=m03-web", RunningManager.restSignIn(), null).body();
        Matcher m = Pattern.compile("\\{\"id\":(\\d+),\"hostname\":\"m03-web.example.invalid\"").matcher(hosts);
        assertTrue(m.find(), hosts);
        String hostID = m.group(1);

        String list = RunningManager.get(client, NS + "SSLHostConfigurations.screen?hostID=" + hostID).body();
        assertTrue(list.contains(NS + "SSLHostConfigurationWizard.screen?hostID=" + hostID), list);
        assertTrue(!list.contains("<tr class=\"ui1_row"), list);

        String wizard = RunningManager.get(client, NS + "SSLHostConfigurationWizard.screen?hostID=" + hostID).body();
        assertTrue(wizard.contains("sslHostConfigurationWizard.errorVersion"), wizard);
        assertTrue(wizard.contains("name=\"hostID\" id=\"hostID\" value=\"" + hostID + "\""), wizard);
    }

    @Test
    void theIntrusionPreventionPageOpensTheConfigurationsOfItsComputerOrPolicy() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.addComputer(client, "m03-dpi.example.invalid");
        String computer = "hostID=" + RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "m03-dpi.example.invalid");
        String policy = "securityProfileID=" + RunningManager.addPolicy(client, "M03 policy", Map.of());
        for (String query : new String[] { computer, policy }) {
            String page = RunningManager.get(client, NS + "DeepPacketInspection.screen?" + query).body().replace("&#39;", "'");
            assertTrue(page.contains("windowOpenScreen('com.pelsavio.ds.network','SSLHostConfigurations','" + query + "',true,790,350);"), page);
            String[] parameter = query.split("=");
            assertTrue(RunningManager.get(client, NS + "SSLHostConfigurations.screen?" + query).body()
                    .contains("name=\"" + parameter[0] + "\" id=\"" + parameter[0] + "\" value=\"" + parameter[1] + "\""));
        }
    }

    @Test
    void aConfigurationIsDeletedFromTheList() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.addComputer(client, "m03-delete.example.invalid");
        int hostID = RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "m03-delete.example.invalid");
        // What the wizard saves once the computer's agent has taken the credential.
        RunningManager.updateDatabase("INSERT INTO sslcredentials (type, name, identifier) VALUES ('PEM', 'm03 credential', '/etc/ssl/m03.pem')");
        assertEquals(1, RunningManager.updateDatabase("INSERT INTO sslhostconfigurations (enabled, hostid, porttype, ports, name, description, sslcredentialid,"
                + " mode, allinterfaces, allips, specificip) SELECT true, ?, 1, '443', 'm03 web', '', sslcredentialid, 0, true, true, '' FROM sslcredentials"
                + " WHERE name = 'm03 credential'", hostID));

        String screen = NS + "SSLHostConfigurations.screen?hostID=" + hostID;
        Map<String, String> delete = RunningManager.hiddenFields(RunningManager.get(client, screen).body());
        delete.put("command", "DELETE");
        delete.put("cmdArguments", String.valueOf(RunningManager.rowID(RunningManager.get(client, screen).body(), "m03 web")));
        String deleted = RunningManager.post(client, NS + "SSLHostConfigurations.screen", delete).body();
        assertFalse(deleted.contains("error.fallbackUnableToDelete"), deleted);
        assertFalse(RunningManager.get(client, screen).body().contains("m03 web"));
    }
}
