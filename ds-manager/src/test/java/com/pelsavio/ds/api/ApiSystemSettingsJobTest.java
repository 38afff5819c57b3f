package com.pelsavio.ds.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * /api system settings (the generated settings class), and the multi-tenant parts refused on a
 * manager without multi-tenancy.
 */
class ApiSystemSettingsJobTest {

    private static final String SETTING = "platformSettingSamlServiceProviderExpiryWarningInDays";

    @Test
    void aSystemSettingIsModifiedAndReadBack() throws Exception {
        Map<String, String> session = RunningManager.apiSignIn();
        ObjectMapper json = new ObjectMapper();

        HttpResponse<String> all = RunningManager.api("GET", "systemsettings", session, null);
        assertEquals(200, all.statusCode(), all.body());
        assertEquals("30", json.readTree(all.body()).get(SETTING).get("value").asText());

        HttpResponse<String> modified = RunningManager.api("POST", "systemsettings/" + SETTING, session, "{\"value\":\"45\"}");
        assertEquals(200, modified.statusCode(), modified.body());
        assertEquals("45", json.readTree(RunningManager.api("GET", "systemsettings/" + SETTING, session, null).body()).get("value").asText());
        assertEquals("45", json.readTree(RunningManager.api("GET", "systemsettings", session, null).body()).get(SETTING).get("value").asText());

        HttpResponse<String> tenants = RunningManager.api("GET", "tenants", session, null);
        assertEquals(403, tenants.statusCode(), tenants.body());
        assertTrue(tenants.body().contains("error.multiTenantOnly"), tenants.body());
        assertEquals("{\"xdrRegistrations\":[]}", RunningManager.api("GET", "xdrregistrations", session, null).body());
    }
}
