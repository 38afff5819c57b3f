package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * Multi-tenancy. Its wizard takes a multi-tenant activation code, which is not made here, so
 * the part that runs locally is covered: the wizard refuses a code that is not genuine with its own
 * message and stays on its first page, and while the mode is off no tenant can be created and the
 * Tenants page offers no tenant database upgrade or tenant template.
 */
class MultiTenancyJobTest {

    @Test
    void theWizardRefusesACodeThatIsNotGenuineAndNoTenantCanBeCreated() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String wizard = RunningManager.opener(RunningManager.get(client, "Settings.screen").body(), "MultiTenantConfigurationWizard");
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, wizard).body());
        form.put("command", "NEXTORFINISH");
        String[] parts = { "AP12AB", "CDEF34", "GH56IJ", "KL78MN", "OP90QR", "ST12UV", "WXYZ12" };
        for (int i = 0; i < parts.length; i++) {
            form.put("multitenant_ac" + (i + 1), parts[i]);
        }
        String refused = RunningManager.post(client, "MultiTenantConfigurationWizard.screen", form).body();
        assertTrue(refused.contains("alert-message error\">multiTenantConfigurationWizard.error.noValidACs<"), refused);
        assertEquals("Introduction", RunningManager.hiddenFields(refused).get("page"));

        String tenants = RunningManager.get(client, "Tenants.screen").body();
        assertTrue(tenants.contains("tenants.empty"), tenants);
        assertFalse(tenants.contains("TenantDatabaseUpgradeWizard") || tenants.contains("TenantTemplateCreationWizard"), tenants);
        String creation = RunningManager.get(client, "TenantCreationWizard.screen").body();
        assertTrue(creation.contains("<h1>error.title</h1>") && !creation.contains("name=\"step\""), creation);
    }
}
