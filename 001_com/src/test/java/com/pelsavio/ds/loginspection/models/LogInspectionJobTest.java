package com.pelsavio.ds.loginspection.models;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * M05: a log inspection rule from the basic template is refused while it names no log file to
 * read, then saved with one and listed.
 */
class LogInspectionJobTest {

    private static final String SCREEN = "com.pelsavio.ds.loginspection--LogInspectionRuleProperties.screen?logInspectionRuleID=0";

    @Test
    void logInspectionRuleNeedsAFileThenIsListed() throws Exception {
        HttpClient client = RunningManager.signedIn();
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
        String refused = RunningManager.submit(client, SCREEN, rule).body();
        assertTrue(refused.contains("class=\"alert-message error\"") && !refused.contains("window.close()"), refused);

        rule.put("location", "/var/log/auth.log");
        rule.put("logFormat", "syslog");
        String saved = RunningManager.submit(client, SCREEN, rule).body();
        assertTrue(saved.contains("window.close()"), saved);
        String rules = RunningManager.get(client, "com.pelsavio.ds.loginspection--LogInspectionRules.screen").body();
        assertTrue(rules.contains(">M05 failed logins<"), rules);
    }
}
