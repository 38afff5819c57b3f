package com.pelsavio.ds.integrity.models;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * M04: an integrity monitoring rule made from the basic template is created through its properties
 * dialog, appears in the rule list, and its properties read back the monitored directory.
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
        String saved = RunningManager.submit(client, NS + "IntegrityRuleProperties.screen?integrityRuleID=0", rule).body();
        assertTrue(saved.contains("window.close()"), saved);

        String rules = RunningManager.get(client, NS + "IntegrityRules.screen").body();
        int row = rules.indexOf(">M04 passwd watch<");
        assertTrue(row > 0, rules);
        int idAt = rules.lastIndexOf("data-id=\"", row) + 9;
        String id = rules.substring(idAt, rules.indexOf('"', idAt));
        String properties = RunningManager.get(client, NS + "IntegrityRuleProperties.screen?integrityRuleID=" + id).body();
        assertTrue(properties.contains("value=\"M04 passwd watch\""), properties);
        assertTrue(properties.contains("/etc"), properties);
    }
}
