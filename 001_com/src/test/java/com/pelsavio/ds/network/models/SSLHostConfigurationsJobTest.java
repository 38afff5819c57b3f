package com.pelsavio.ds.network.models;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * M03: a computer's SSL host configurations are listed (none yet), and the configuration wizard
 * refuses a computer whose agent has not reported a version that inspects SSL, with its own
 * message. Going further needs an activated agent, which is outside this machine.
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
}
