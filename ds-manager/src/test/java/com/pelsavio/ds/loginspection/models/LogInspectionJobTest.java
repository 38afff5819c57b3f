package com.pelsavio.ds.loginspection.models;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * A log inspection rule from the basic template (the rule list's New) is refused while it
 * names no log file to read, then saved with one and listed; its properties (the list's row) open
 * its own rules. The rule list opens the decoders, whose New makes a decoder that opens its own
 * rules too. Inside a computer's editor the list opens the rule's override for the computer.
 */
class LogInspectionJobTest {

    private static final String NS = "com.pelsavio.ds.loginspection--";

    @Test
    void logInspectionRuleNeedsAFileThenIsListed() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String screen = RunningManager.opener(RunningManager.get(client, NS + "LogInspectionRules.screen").body(), NS + "LogInspectionRuleProperties");
        Map<String, String> rule = new LinkedHashMap<>();
        rule.put("command", "SAVE");
        rule.put("cmdArguments", "CLOSE");
        rule.put("name", "M05 failed logins");
        rule.put("sortOrder", "15000");
        rule.put("template", "1");
        rule.put("ruleID", "100005");
        rule.put("level", "5");
        rule.put("group", "authentication_failed");
        rule.put("ruleDescription", "Failed login");
        rule.put("patterns", "failed login");
        rule.put("patternType", "1");
        rule.put("dependency", "0");
        rule.put("alertMinSeverity", "4");
        String refused = RunningManager.submit(client, screen, rule).body();
        assertTrue(refused.contains("class=\"alert-message error\"") && !refused.contains("window.close()"), refused);

        rule.put("location", "/var/log/auth.log");
        rule.put("logFormat", "syslog");
        String saved = RunningManager.submit(client, screen, rule).body();
        assertTrue(saved.contains("window.close()"), saved);
        String rules = RunningManager.get(client, NS + "LogInspectionRules.screen").body();
        assertTrue(rules.contains(">M05 failed logins<"), rules);

        // the global list's row opens the rule's properties, and they the rule's own rules (RulesViewer, posted as its page does on load)
        int id = RunningManager.rowID(rules, "M05 failed logins");
        String row = rules.substring(rules.indexOf("data-id=\"" + id + "\""));
        String properties = RunningManager.get(client, RunningManager.opener(row, NS + "LogInspectionRuleProperties") + id).body();
        String viewed = RunningManager.submit(client, RunningManager.opener(properties, "RulesViewer"), Map.of()).body();
        assertTrue(viewed.contains("failed login") && viewed.contains("/var/log/auth.log"), viewed);

        // the rule list opens the decoders; their New makes a decoder, whose properties open its own rules
        String decoders = RunningManager.get(client, RunningManager.opener(rules, NS + "LogInspectionDecoders")).body();
        Map<String, String> decoder = new LinkedHashMap<>();
        decoder.put("command", "SAVE");
        decoder.put("cmdArguments", "CLOSE");
        decoder.put("name", "M05 decoder");
        decoder.put("sortOrder", "15000");
        decoder.put("decoderXML", "<decoder name=\"m05-app\"><prematch>^m05app: </prematch></decoder>");
        saved = RunningManager.submit(client, RunningManager.opener(decoders, NS + "LogInspectionDecoderProperties"), decoder).body();
        assertTrue(saved.contains("window.close()"), saved);
        decoders = RunningManager.get(client, NS + "LogInspectionDecoders.screen").body();
        int decoderID = RunningManager.rowID(decoders, "M05 decoder");
        properties = RunningManager.get(client, RunningManager.opener(decoders.substring(decoders.indexOf("data-id=\"" + decoderID + "\"")),
                NS + "LogInspectionDecoderProperties") + decoderID).body();
        viewed = RunningManager.submit(client, RunningManager.opener(properties, "RulesViewer"), Map.of()).body();
        assertTrue(viewed.contains("m05app"), viewed);

        // inside a computer's editor (the Log Inspection page's list) Properties opens the rule's override for the computer
        RunningManager.addComputer(client, "m05-host.example.invalid");
        int hostID = RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "m05-host.example.invalid");
        String page = RunningManager.get(client, NS + "LogInspection.screen?hostID=" + hostID).body();
        String editorList = RunningManager.get(client, page.replaceAll("(?s).*<iframe src=\"([^\"]*)\".*", "$1").replace("&amp;", "&")).body();
        String override = RunningManager.get(client, RunningManager.opener(editorList, NS + "LogInspectionRuleOverride") + "&logInspectionRuleID=" + id).body();
        assertTrue(override.contains("<h2>M05 failed logins</h2>"), override);
    }

    @Test
    void aRegexTemplateRuleKeepsItsPattern() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String screen = RunningManager.opener(RunningManager.get(client, NS + "LogInspectionRules.screen").body(), NS + "LogInspectionRuleProperties");
        Map<String, String> rule = new LinkedHashMap<>();
        rule.put("command", "SAVE");
        rule.put("cmdArguments", "CLOSE");
        rule.put("name", "M05 sshd regex");
        rule.put("sortOrder", "15000");
        rule.put("template", "1");
        rule.put("ruleID", "100006");
        rule.put("level", "5");
        rule.put("group", "authentication_failed");
        rule.put("ruleDescription", "Failed sshd login");
        rule.put("patterns", "^sshd\\[\\d+\\]: Failed password$");
        rule.put("patternType", "2");
        rule.put("dependency", "0");
        rule.put("alertMinSeverity", "4");
        rule.put("location", "/var/log/auth.log");
        rule.put("logFormat", "syslog");
        String saved = RunningManager.submit(client, screen, rule).body();
        assertTrue(saved.contains("window.close()"), saved);
        String rules = RunningManager.get(client, NS + "LogInspectionRules.screen").body();
        int id = RunningManager.rowID(rules, "M05 sshd regex");
        String properties = RunningManager.get(client, RunningManager.opener(rules.substring(rules.indexOf("data-id=\"" + id + "\"")), NS + "LogInspectionRuleProperties") + id).body();
        String viewed = RunningManager.submit(client, RunningManager.opener(properties, "RulesViewer"), Map.of()).body();
        assertTrue(viewed.contains("regex&gt;^sshd\\[\\d+\\]: Failed password$&lt;/regex"), viewed);
    }
}
