package com.dranotix.manager.webclient.rpcs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * AdministratorSettingSave.rpc: a page saves one of the administrator's settings, only with the
 * session's request ID (rID); here the visibility of a list column, read back by the add/remove
 * columns dialog.
 */
class AdministratorSettingSaveJobTest {

    private static final String COLUMNS = "AddRemoveColumns.screen?columnAdminSettingNames=phone&columnDisplayNames=col.phone&screenSettingKey=contacts.";

    @Test
    void aSettingIsSavedOnlyWithTheRequestId() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String rID = RunningManager.hiddenFields(RunningManager.get(client, COLUMNS).body()).get("rID");
        assertFalse(RunningManager.get(client, COLUMNS).body().contains("id=\"phone\" checked=\"checked\""));

        RunningManager.get(client, "AdministratorSettingSave.rpc?key=contacts.phone.visible&value=true&rID=forged");
        assertFalse(RunningManager.get(client, COLUMNS).body().contains("id=\"phone\" checked=\"checked\""));

        RunningManager.get(client, "AdministratorSettingSave.rpc?key=contacts.phone.visible&value=true&rID=" + rID);
        assertTrue(RunningManager.get(client, COLUMNS).body().contains("id=\"phone\" checked=\"checked\""));
    }
}
