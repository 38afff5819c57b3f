package com.pelsavio.ds.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * /api settings and administrators: a computer, policy or system setting is reset to its default;
 * system settings modified together are saved; an administrator made through /api or /rest needs a
 * user name that is neither blank nor another's.
 */
class ApiSettingResetsAndAdministratorNamesJobTest {

    private static final String COMPUTER_SETTING = "firewallSettingAntiEvasionCheckOutNoConnection";
    private static final String DENY = "{\"value\":\"settings.configuration.anti.evasion.action.deny\"}";
    private static final String ALLOW = "{\"value\":\"settings.configuration.anti.evasion.action.allow\"}";
    private static final String SYSTEM_SETTING = "platformSettingSamlIdentityProviderExpiryWarningInDays";

    @Test
    void settingsAreResetToTheirDefaults() throws Exception {
        Map<String, String> session = RunningManager.apiSignIn();
        ObjectMapper json = new ObjectMapper();
        String computer = "computers/" + json.readTree(RunningManager.api("POST", "computers", session,
                "{\"hostName\":\"ra23-reset.example.invalid\"}").body()).get("ID").asText() + "/settings/" + COMPUTER_SETTING;
        String policy = "policies/" + json.readTree(RunningManager.api("POST", "policies", session,
                "{\"name\":\"RA23 reset\"}").body()).get("ID").asText() + "/settings/" + COMPUTER_SETTING;
        for (String setting : new String[] { computer, policy }) {
            assertEquals(DENY, RunningManager.api("POST", setting, session, DENY).body());
            HttpResponse<String> reset = RunningManager.api("DELETE", setting, session, null);
            assertEquals(200, reset.statusCode(), reset.body());
            assertEquals(ALLOW, reset.body());
        }
        RunningManager.api("POST", "systemsettings/" + SYSTEM_SETTING, session, "{\"value\":\"45\"}");
        HttpResponse<String> reset = RunningManager.api("DELETE", "systemsettings/" + SYSTEM_SETTING, session, null);
        assertEquals(200, reset.statusCode(), reset.body());
        assertEquals("{\"value\":\"30\"}", RunningManager.api("GET", "systemsettings/" + SYSTEM_SETTING, session, null).body());
    }

    @Test
    void systemSettingsModifiedTogetherAreSaved() throws Exception {
        Map<String, String> session = RunningManager.apiSignIn();
        HttpResponse<String> modified = RunningManager.api("POST", "systemsettings", session, "{\"" + SYSTEM_SETTING + "\":{\"value\":\"37\"}}");
        assertEquals(200, modified.statusCode(), modified.body());
        assertEquals("37", new ObjectMapper().readTree(modified.body()).get(SYSTEM_SETTING).get("value").asText());
        assertEquals("{\"value\":\"37\"}", RunningManager.api("GET", "systemsettings/" + SYSTEM_SETTING, session, null).body());
    }

    @Test
    void anAdministratorNeedsAUserNameOfItsOwn() throws Exception {
        Map<String, String> session = RunningManager.apiSignIn();
        HttpResponse<String> blank = RunningManager.api("POST", "administrators", session, "{\"username\":\" \",\"password\":\"Ra23-password-1\",\"roleID\":1}");
        assertEquals(400, blank.statusCode(), blank.body());
        assertTrue(blank.body().contains("error.usernameCanNotBeBlank"), blank.body());
        assertEquals(200, RunningManager.api("POST", "administrators", session, "{\"username\":\"ra23-ops\",\"password\":\"Ra23-password-1\",\"roleID\":1}").statusCode());
        HttpResponse<String> taken = RunningManager.api("POST", "administrators", session, "{\"username\":\"RA23-OPS\",\"password\":\"Ra23-password-1\",\"roleID\":1}");
        assertEquals(400, taken.statusCode(), taken.body());
        assertTrue(taken.body().contains("error.administratorUsernameInUse"), taken.body());
        HttpResponse<String> rest = RunningManager.rest("POST", "administrators", RunningManager.restSignIn(),
                "{\"CreateAdministratorRequest\":{\"administrator\":{\"username\":\"ra23-ops\",\"password\":\"Ra23-password-1\",\"roleID\":1}}}");
        assertEquals(400, rest.statusCode(), rest.body());
        assertTrue(rest.body().contains("error.administratorUsernameInUse"), rest.body());
    }
}
