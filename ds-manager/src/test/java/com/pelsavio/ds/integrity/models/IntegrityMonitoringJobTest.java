package com.pelsavio.ds.integrity.models;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * An integrity monitoring rule made from the basic template is created through its properties
 * dialog (the rule list's New), appears in the rule list, and its properties (the list's row) read
 * back the monitored directory and open the rule's own rules. Inside a policy's editor the list
 * opens the rule's override for the policy.
 */
class IntegrityMonitoringJobTest {

    private static final String NS = "com.pelsavio.ds.integrity--";

    @Test
    void integrityRuleIsCreatedAndListed() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> rule = new LinkedHashMap<>();
        rule.put("command", "SAVE");
        rule.put("cmdArguments", "CLOSE");
        rule.put("name", "M04 passwd watch");
        rule.put("severity", "2");
        rule.put("template", "1");
        rule.put("baseDirectory", "/etc");
        rule.put("includePatterns", "passwd");
        rule.put("attributesToMonitor", "STANDARD");
        String saved = RunningManager.submit(client, RunningManager.opener(RunningManager.get(client, NS + "IntegrityRules.screen").body(), NS + "IntegrityRuleProperties"), rule).body();
        assertTrue(saved.contains("window.close()"), saved);

        String rules = RunningManager.get(client, NS + "IntegrityRules.screen").body();
        int row = rules.indexOf(">M04 passwd watch<");
        assertTrue(row > 0, rules);
        int idAt = rules.lastIndexOf("data-id=\"", row) + 9;
        String id = rules.substring(idAt, rules.indexOf('"', idAt));
        // the global list's row opens the rule's properties, and they the rule's own rules (RulesViewer, posted as its page does on load)
        String properties = RunningManager.get(client, RunningManager.opener(rules.substring(rules.lastIndexOf("<tr", row)), NS + "IntegrityRuleProperties") + id).body();
        assertTrue(properties.contains("value=\"M04 passwd watch\""), properties);
        assertTrue(properties.contains("/etc"), properties);
        String viewed = RunningManager.submit(client, RunningManager.opener(properties, "RulesViewer"), Map.of()).body();
        assertTrue(viewed.contains("passwd"), viewed);

        // inside a policy's editor (the Integrity page's list) Properties opens the rule's override for the policy
        String integrity = RunningManager.get(client, NS + "Integrity.screen?securityProfileID=" + RunningManager.addPolicy(client, "M04 policy", Map.of())).body();
        String editorList = RunningManager.get(client, integrity.replaceAll("(?s).*<iframe src=\"([^\"]*)\".*", "$1").replace("&amp;", "&")).body();
        String override = RunningManager.get(client, RunningManager.opener(editorList, NS + "IntegrityRuleOverride") + "&integrityRuleID=" + id).body();
        assertTrue(override.contains("<h2>M04 passwd watch</h2>"), override);
    }
}
