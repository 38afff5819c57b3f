package com.pelsavio.ds.network.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.math.BigInteger;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.AgentStandInProcess;
import com.dranotix.manager.start.RunningManager;

/**
 * A computer's SSL host configurations are listed (none yet), and the configuration wizard
 * refuses a computer whose agent has not reported a version that inspects SSL, with its own
 * message; for a computer activated with the agent stand-in (stubs/agent) the wizard hands the
 * agent the credential uploaded and makes the configuration, and on a Windows computer one more with
 * that credential chosen from the agent's certificate store (CAPI), which then still lists it once;
 * a configuration made with a credential an agent set is deleted from the list. The intrusion prevention page of a computer or a policy
 * opens the list for it, which offers New for the computer only.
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
            String list = RunningManager.get(client, NS + "SSLHostConfigurations.screen?" + query).body();
            assertTrue(list.contains("name=\"" + parameter[0] + "\" id=\"" + parameter[0] + "\" value=\"" + parameter[1] + "\""));
            // a configuration belongs to one computer: New is offered for a computer only
            assertEquals(query.equals(computer), list.contains(NS + "SSLHostConfigurationWizard.screen?"), list);
        }
    }

    @Test
    void aConfigurationIsMadeWithTheCredentialTheAgentTakes() throws Exception {
        try (AgentStandInProcess standIn = new AgentStandInProcess()) {
            standIn.start("--platform", "Microsoft Windows Server 2019 (64 bit)");
            HttpClient client = RunningManager.signedIn();
            // an address of this machine of its own, beside the other job tests' 127.0.0.1 and localhost
            RunningManager.addComputer(client, "127.0.0.5");
            int hostID = RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "127.0.0.5");
            RunningManager.submit(client, "Hosts.screen", Map.of("command", "ACTIVATEAGENTS", "cmdArguments", String.valueOf(hostID)));
            AgentStandInProcess.await(() -> RunningManager.get(client, "Hosts.screen").body().split("data-id=\"" + hostID + "\"")[1].split("</tr>")[0],
                    row -> row.contains("all.agentStates.titles.managedOnline"));

            // a PEM file of a web server's certificate and key, uploaded in the wizard (its default credential source)
            KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            X500Name name = new X500Name("CN=web.example.com");
            StringWriter pem = new StringWriter();
            try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
                writer.writeObject(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400_000L), name,
                        keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
                writer.writeObject(keys.getPrivate());
            }
            String wizard = NS + "SSLHostConfigurationWizard.screen";
            Map<String, String> form = RunningManager.formFields(RunningManager.get(client, wizard + "?hostID=" + hostID).body());
            for (Map<String, String> step : List.of(Map.of("interfaceRadio", "0"), Map.of("portType", "1", "ports", "443"), Map.of("ipRadio", "0"),
                    Map.of("credentialSource", "0"))) {
                form.putAll(step);
                form.put("command", "NEXTORFINISH");
                form = RunningManager.formFields(RunningManager.post(client, wizard, form).body());
            }
            form.remove("dsmCredentialFile");
            form.putAll(Map.of("dsmCredentialType", "PEM", "command", "NEXTORFINISH"));
            form = RunningManager.formFields(RunningManager.postMultipart(client, wizard, form, "dsmCredentialFile", "web.pem",
                    pem.toString().getBytes(StandardCharsets.UTF_8)).body());
            RunningManager.awaitProgress(client, form.get("guid"));
            form.put("command", "NEXTORFINISH");
            String properties = RunningManager.post(client, wizard, form).body();
            // the credential as the agent took it: its certificate in the details
            assertTrue(properties.contains("sslCredential.details CN=web.example.com, valid until"), properties);
            form = RunningManager.formFields(properties);
            form.putAll(Map.of("name", "m03 stand-in web", "command", "NEXTORFINISH"));
            form = RunningManager.formFields(RunningManager.post(client, wizard, form).body());
            form.put("command", "NEXTORFINISH");
            assertTrue(RunningManager.post(client, wizard, form).body().contains("window.opener.post("));

            assertTrue(RunningManager.get(client, NS + "SSLHostConfigurations.screen?hostID=" + hostID).body().contains("m03 stand-in web"));
            assertTrue(standIn.output().contains("SSL credential 1 kept: PEM, CN=web.example.com"), standIn.output());

            // the agent's certificate store (CAPI) lists what it keeps; the credential it took is chosen there by its thumbprint
            form = RunningManager.formFields(RunningManager.get(client, wizard + "?hostID=" + hostID).body());
            for (Map<String, String> step : List.of(Map.of("interfaceRadio", "0"), Map.of("portType", "1", "ports", "8443"), Map.of("ipRadio", "0"),
                    Map.of("credentialSource", "1"), Map.of("agentCredentialType", "CAPI"))) {
                form.putAll(step);
                form.put("command", "NEXTORFINISH");
                form = RunningManager.formFields(RunningManager.post(client, wizard, form).body());
            }
            RunningManager.awaitProgress(client, form.get("guid"));
            form.put("command", "NEXTORFINISH");
            form = RunningManager.formFields(RunningManager.post(client, wizard, form).body());
            form.put("command", "NEXTORFINISH");
            form = RunningManager.formFields(RunningManager.post(client, wizard, form).body());
            RunningManager.awaitProgress(client, form.get("guid"));
            form.put("command", "NEXTORFINISH");
            properties = RunningManager.post(client, wizard, form).body();
            assertTrue(properties.contains("sslCredential.capi.thumbprint "), properties);
            form = RunningManager.formFields(properties);
            form.putAll(Map.of("name", "m03 stand-in store", "command", "NEXTORFINISH"));
            form = RunningManager.formFields(RunningManager.post(client, wizard, form).body());
            form.put("command", "NEXTORFINISH");
            assertTrue(RunningManager.post(client, wizard, form).body().contains("window.opener.post("));
            assertTrue(RunningManager.get(client, NS + "SSLHostConfigurations.screen?hostID=" + hostID).body().contains("m03 stand-in store"));
            // once chosen there, its certificate is still listed once
            form = RunningManager.formFields(RunningManager.get(client, wizard + "?hostID=" + hostID).body());
            for (Map<String, String> step : List.of(Map.of("interfaceRadio", "0"), Map.of("portType", "1", "ports", "9443"), Map.of("ipRadio", "0"),
                    Map.of("credentialSource", "1"), Map.of("agentCredentialType", "CAPI"))) {
                form.putAll(step);
                form.put("command", "NEXTORFINISH");
                form = RunningManager.formFields(RunningManager.post(client, wizard, form).body());
            }
            RunningManager.awaitProgress(client, form.get("guid"));
            form.put("command", "NEXTORFINISH");
            String store = RunningManager.post(client, wizard, form).body().split("<select name=\"capiSelectList\">")[1].split("</select>")[0];
            assertEquals(1, store.split("<option ").length - 1, store);

            // deactivated, so that no later job of the manager's takes the next stand-in on this port for this computer's agent
            RunningManager.submit(client, "Hosts.screen", Map.of("command", "DEACTIVATEAGENTS", "cmdArguments", String.valueOf(hostID)));
            AgentStandInProcess.await(standIn::output, output -> output.contains("deactivated; forgets the manager"));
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
