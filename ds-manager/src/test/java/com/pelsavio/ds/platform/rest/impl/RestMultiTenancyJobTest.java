package com.pelsavio.ds.platform.rest.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * Multi-tenancy through /rest. Turning it on takes a multi-tenant activation code, which is
 * not made here, so the part that runs locally is covered: the configuration reads NONE, an invalid
 * code, configuration type or licence mode is refused and changes nothing, and the tenant and
 * tenant database server calls answer that multi-tenancy is not ready.
 */
class RestMultiTenancyJobTest {

    private static final String NONE = "{\"multiTenantConfiguration\":{\"configurationType\":\"NONE\",\"licenseModeType\":\"NONE\"}}";

    private static HttpResponse<String> configure(String sID, String code, String type, String mode) throws Exception {
        return RunningManager.rest("POST", "multitenantconfiguration", null, "{\"updateMultiTenantConfigurationRequest\":{\"sessionId\":\"" + sID
                + "\",\"multiTenantConfigurationElement\":{\"activationCode\":\"" + code + "\",\"configurationType\":\"" + type
                + "\",\"licenseModeType\":\"" + mode + "\"}}}");
    }

    @Test
    void multiTenancyIsRefusedWithoutAValidActivationCode() throws Exception {
        String sID = RunningManager.restSignIn();
        assertEquals(NONE, RunningManager.rest("GET", "multitenantconfiguration?sID=" + sID, null, null).body());

        HttpResponse<String> badCode = configure(sID, "XX-XXXX-XXXXX-XXXXX-XXXXX-XXXXX-XXXXX", "ENTERPRISE", "PER_TENANT");
        assertEquals(400, badCode.statusCode(), badCode.body());
        assertTrue(badCode.body().contains("ctivat"), badCode.body());
        assertEquals(400, configure(sID, "XX", "SAAS", "PER_TENANT").statusCode());
        assertEquals(400, configure(sID, "XX", "ENTERPRISE", "NO_SUCH_MODE").statusCode());
        assertEquals(400, configure(sID, "", "ENTERPRISE", "PER_TENANT").statusCode());
        assertEquals(NONE, RunningManager.rest("GET", "multitenantconfiguration?sID=" + sID, null, null).body());

        for (String path : new String[] {"tenants", "tenants/name/RL7", "tenants/id/1", "tenantdatabaseservers", "tenanttemplate",
                "authentication/signinastenant/name/RL7"}) {
            HttpResponse<String> refused = RunningManager.rest("GET", path + "?sID=" + sID, null, null);
            assertEquals(403, refused.statusCode(), path + ": " + refused.body());
            assertTrue(refused.body().contains("multiTenantIsNotReady") || refused.body().toLowerCase().contains("multi"), path + ": " + refused.body());
        }
    }
}
