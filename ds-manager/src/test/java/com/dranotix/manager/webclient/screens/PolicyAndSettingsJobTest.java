/*
 * Posts the system settings and the new-policy wizard through the running manager, then reads the
 * saved values back from the pages. The DDAn test finds the manual source's option value by its
 * label and points the address at a local port with nothing listening. Its finally block saves the
 * settings again with submission left off. The wizard test swaps the process-wide license factory
 * for the wizard's run and restores it in finally, before checking the new policy's firewall
 * state.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.license.LicenseStatus;
import com.dranotix.manager.start.Main;
import com.dranotix.manager.start.RunningManager;
import com.pelsavio.ds.awsmarketplace.license.AWSMarketplaceLicenseStatusFactory;
import com.pelsavio.ds.awsmarketplace.license.LicenseMode;
import com.pelsavio.ds.platform.objects.Globals;

/**
 * The DDAn server given by hand (the source chosen by its label) is the one the system settings
 * validate and save; the module states chosen in the new-policy wizard are saved, those of
 * modules not licensed (as at the README's start) as well.
 */
class PolicyAndSettingsJobTest {

    /**
     * Name of the firewall module's state select on the policy pages; the wizard posts 0 and the
     * check reads 0 back.
     */
    private static final String FIREWALL = "com_pelsavio_ds_network_settings_configuration_networkControlState";

    @Test
    void aDdanServerGivenByHandIsSaved() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String page = RunningManager.get(client, "Settings.screen").body();
        // The option's value is taken from the page, not assumed, by matching the option labelled
        // as the manual source inside the ddanSource select. DOTALL lets the match run across
        // lines.
        Matcher manual = Pattern.compile("<select name=\"settings_configuration_ddanSource\".*?<option value=\"(\\d)\"[^>]*>settings.configuration.serviceSource.manual<",
                Pattern.DOTALL).matcher(page);
        assertTrue(manual.find(), page);
        String address;
        // Port 0 lets the system pick a free port. The socket is closed at once, so the saved
        // address names a port with nothing behind it.
        try (ServerSocket closed = new ServerSocket(0)) {
            address = "https://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        Map<String, String> settings = RunningManager.formFields(page);
        settings.putAll(Map.of("settings_configuration_enableDDAnSubmission", "true", "settings_configuration_ddanSource", manual.group(1),
                "settings_configuration_ddanAddress", address, "settings_configuration_ddanAPIKey", "J17DDAN0123456789ABCDEF0123456789AB", "command", "SAVE"));
        try {
            String saved = RunningManager.post(client, "Settings.screen", settings).body();
            // An error alert in the returned page would mean the settings failed validation.
            assertFalse(saved.contains("class=\"alert-message error\""), saved);
            Map<String, String> read = RunningManager.formFields(RunningManager.get(client, "Settings.screen").body());
            assertEquals(address, read.get("settings_configuration_ddanAddress"));
            assertEquals(manual.group(1), read.get("settings_configuration_ddanSource"));
        } finally {
            Map<String, String> off = RunningManager.formFields(RunningManager.get(client, "Settings.screen").body());
            // Left out of the post, the enable field is sent as an unchecked box would be, which
            // turns submission off again.
            off.remove("settings_configuration_enableDDAnSubmission");
            off.put("command", "SAVE");
            RunningManager.post(client, "Settings.screen", off);
        }
    }

    @Test
    void theWizardSavesTheModuleStatesOfUnlicensedModules() throws Exception {
        HttpClient client = RunningManager.signedIn();
        // Licensed as the README's start is (its bring-your-own-licence code, no activation code)
        // for the while of the wizard.
        LicenseStatus.setLicenseFactory(new AWSMarketplaceLicenseStatusFactory(new LicenseMode(Main.loadSettings(null).getProperty(Globals.PROP_PRODUCT_CODE_OVERRIDE))));
        // Cleared after each factory swap so the tenant's license status is worked out again from
        // the factory now set.
        ManagerGlobals.clearTenantLicenseStatus();
        int policyID;
        try {
            policyID = RunningManager.addPolicy(client, "J17 Firewall on", Map.of(FIREWALL, "0"));
        } finally {
            LicenseStatus.setLicenseFactory(new AWSMarketplaceLicenseStatusFactory(new LicenseMode(LicenseMode.MMS_CODE)));
            ManagerGlobals.clearTenantLicenseStatus();
        }
        String general = RunningManager.get(client, "SecurityProfileGeneral.screen?securityProfileID=" + policyID).body();
        assertEquals("0", PolicyEditorJobTest.selected(general, FIREWALL));
    }
}
