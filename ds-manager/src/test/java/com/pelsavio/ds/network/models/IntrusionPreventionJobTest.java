package com.pelsavio.ds.network.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.core.tagging.PostProcessorThread;
import com.dranotix.manager.start.AgentStandInProcess;
import com.dranotix.manager.start.RunningManager;

/**
 * An application type, a rule context and an intrusion prevention rule of that application
 * type are created through their properties dialogs and appear in their lists; the rule context,
 * assigned to the rule, shows the rule among what uses it; a policy saved "On + Detect" shows its state on.
 * The rules list opens the application types, and the rule's properties its own rules; inside the
 * policy's editor the list opens the rule's and the application type's overrides for the policy.
 * An intrusion prevention (payload log) event goes through the post processor's notification
 * senders, NSX tagging among them, without a failure. The feature summary compares the
 * intrusion prevention counts with those of the period before.
 */
class IntrusionPreventionJobTest {

    private static final String NS = "com.pelsavio.ds.network--";

    private static Map<String, String> saveAndClose(String name) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("command", "SAVE");
        fields.put("cmdArguments", "CLOSE");
        fields.put("name", name);
        return fields;
    }

    @Test
    void applicationTypeRuleContextAndRuleAreCreatedAndListed() throws Exception {
        HttpClient client = RunningManager.signedIn();

        Map<String, String> type = saveAndClose("M02 telnet");
        type.put("direction", "1");
        type.put("protocol", "6");
        type.put("portType", "0");
        String closed = RunningManager.submit(client, NS + "ConnectionTypeProperties.screen?connectionTypeID=0", type).body();
        int at = closed.indexOf("CONNECTION_TYPE_CREATED&#39;,&#39;");
        assertTrue(at > 0, closed);
        String typeID = closed.substring(at + 34, closed.indexOf("&#39;", at + 34));
        // the intrusion prevention rules list opens the application types
        String types = RunningManager.get(client, RunningManager.opener(RunningManager.get(client, NS + "PayloadFilter2s.screen").body(), NS + "ConnectionTypes")).body();
        assertTrue(types.contains(">M02 telnet<"), types);

        assertTrue(RunningManager.submit(client, NS + "RuleContextProperties.screen?ruleContextID=0", saveAndClose("M02 context")).body()
                .contains("window.close()"));
        String contexts = RunningManager.get(client, NS + "RuleContexts.screen").body();
        assertTrue(contexts.contains(">M02 context<"), contexts);

        Map<String, String> rule = saveAndClose("M02 block evil");
        rule.put("connectionTypeID", typeID);
        rule.put("priority", "2");
        rule.put("severity", "2");
        rule.put("passive", "false");
        rule.put("template", "1");
        rule.put("template1Signature", "evil");
        rule.put("template1Action", "drop");
        String saved = RunningManager.submit(client, NS + "PayloadFilter2Properties.screen?payloadFilter2ID=0", rule).body();
        assertTrue(saved.contains("window.close()"), saved);
        String rules = RunningManager.get(client, NS + "PayloadFilter2s.screen").body();
        int row = rules.indexOf(">M02 block evil<");
        assertTrue(row > 0, rules);
        int idAt = rules.lastIndexOf("data-id=\"", row) + 9;
        String ruleID = rules.substring(idAt, rules.indexOf('"', idAt));
        // its application type's group opens the application type (doOpenConnectionType), its row the rule's properties,
        // and they the rule's own rules (RulesViewer, posted as its page does on load)
        assertTrue(rules.contains("doOpenConnectionType(" + typeID + ")"), rules);
        assertTrue(RunningManager.get(client, RunningManager.opener(rules, NS + "ConnectionTypeProperties") + typeID).body().contains("value=\"M02 telnet\""));
        String properties = RunningManager.get(client, RunningManager.opener(rules.substring(rules.lastIndexOf("<tr", row)), NS + "PayloadFilter2Properties") + ruleID).body();
        String viewed = RunningManager.submit(client, RunningManager.opener(properties, "RulesViewer"), Map.of()).body();
        assertTrue(viewed.contains("evil"), viewed);

        at = contexts.indexOf(">M02 context<");
        idAt = contexts.lastIndexOf("data-id=\"", at) + 9;
        String contextID = contexts.substring(idAt, contexts.indexOf('"', idAt));
        Map<String, String> assign = new LinkedHashMap<>();
        assign.put("inherit", "false");
        assign.put("ruleContextID", contextID);
        assertTrue(RunningManager.submit(client, NS + "AssignRuleContext.screen?mode=0&isOverride=false&ruleIDs=" + ruleID, assign).body()
                .contains("smartClose()"));
        String context = RunningManager.get(client, NS + "RuleContextProperties.screen?ruleContextID=" + contextID).body();
        assertTrue(context.contains("<li>M02 block evil</li>"), context);

        int policy = RunningManager.addPolicy(client, "M02 policy", Map.of());
        String dpi = NS + "DeepPacketInspection.screen?securityProfileID=" + policy;
        String state = "com_pelsavio_ds_network_settings_configuration_vulnerabilityShieldState";
        // Under a parent stored "On + Detect" (1, which the page shows as on), the inherited label says on.
        int parent = RunningManager.addPolicy(client, "M02 parent", Map.of());
        RunningManager.updateDatabase("UPDATE networksecurityprofiles SET vulnerabilityshieldstate = 1 WHERE securityprofileid = ?", parent);
        RunningManager.updateDatabase("UPDATE securityprofiles SET parentsecurityprofileid = ? WHERE securityprofileid = ?", parent, policy);
        assertTrue(RunningManager.get(client, dpi).body().contains(">all.inherited (settings.configuration.vulnerabilityShieldState.on)<"));
        assign.clear();
        assign.put("command", "SAVE");
        assign.put(state, "0");
        assign.put("dpiInlineMode", "1");
        RunningManager.submit(client, dpi, assign);
        assertEquals("0", RunningManager.formFields(RunningManager.get(client, dpi).body()).get(state));

        // inside the policy's editor (the page's list) the rule and its application type open their overrides for the policy
        String editorList = RunningManager.get(client, RunningManager.get(client, dpi).body().replaceAll("(?s).*<iframe src=\"([^\"]*)\".*", "$1").replace("&amp;", "&")).body();
        String override = RunningManager.get(client, RunningManager.opener(editorList, NS + "PayloadFilter2Override") + "&payloadFilter2ID=" + ruleID).body();
        assertTrue(override.contains("<h2>M02 block evil</h2>"), override);
        types = RunningManager.get(client, RunningManager.opener(editorList, NS + "ConnectionTypes")).body();
        override = RunningManager.get(client, RunningManager.opener(types, NS + "ConnectionTypeOverride") + "&connectionTypeID=" + typeID).body();
        assertTrue(override.contains("<h2>M02 telnet</h2>"), override);
    }

    @Test
    void payloadLogEventsPassTheNotificationSenders() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.addComputer(client, "m02-ips.example.invalid");
        int hostID = RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "m02-ips.example.invalid");
        List<String> failures = RunningManager.logged(PostProcessorThread.class.getName(), () -> {
            long before = AgentStandInProcess.await(() -> PostProcessorThread.getProcessedID(0, 4), Objects::nonNull);
            // a payload log as the agent's logs fetch stores it (the agent stand-in has no driver that logs one)
            RunningManager.updateDatabase("INSERT INTO payloadlogs (logdate, hostid, direction, interface, sourcemac, destinationmac, protocol, flags,"
                    + " sourceip, sourceport, destinationip, destinationport, ipdatagramlength, action, status, posinbuffer, posinstream, payloadflags,"
                    + " repeatcount, direction2, origin, frame, severity) VALUES (LOCALTIMESTAMP, ?, 0, '00:00:00:00:00:01', '00:00:00:00:00:02',"
                    + " '00:00:00:00:00:01', 6, '', '192.0.2.7', 40000, '127.0.0.1', 80, 60, 1, 0, 0, 0, 0, 1, 0, 0, 0, 3)", hostID);
            AgentStandInProcess.await(() -> PostProcessorThread.getProcessedID(0, 4), id -> id > before);
        }).stream().filter(record -> record.getLevel() == Level.SEVERE).map(record -> record.getMessage() + ": " + record.getThrown()).collect(Collectors.toList());
        assertEquals(List.of(), failures);
    }

    @Test
    void theFeatureSummaryShowsThePreviousPeriodsIntrusionPreventionCounts() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.addComputer(client, "m02-summary.example.invalid");
        int hostID = RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "m02-summary.example.invalid");
        // prevented intrusion prevention events counted 2 hours ago (the last 24 hours) and 30 hours ago (the 24 hours before)
        for (int[] count : new int[][] { { 2, 50 }, { 30, 20 } }) {
            assertEquals(1, RunningManager.updateDatabase("INSERT INTO counter3s (countdate, type, action, value, hostid, ransomwarestate)"
                    + " VALUES (LOCALTIMESTAMP - ? * INTERVAL '1 hour', 2, 1, ?, ?, 0)", count[0], count[1], hostID));
        }
        String sID = RunningManager.restSignIn();
        String summary = RunningManager.rest("GET", "managerInfo/featureSummary?sID=" + sID, sID, null).body();
        Matcher dpi = Pattern.compile("\"featureName\":\"DPI\"[^}]*\"previousPreventedEventNum\":(\\d+)").matcher(summary);
        assertTrue(dpi.find(), summary);
        assertEquals("20", dpi.group(1), summary);
    }
}
