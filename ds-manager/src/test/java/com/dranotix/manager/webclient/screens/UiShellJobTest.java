/*
 * Checks the console's shell screens with a signed-in client: the administration menu's links and
 * the help frame's script, the add/remove-columns dialog keeping a column hidden after it is
 * reopened, and the save and delete dialogs for a hosts list search. State is changed by posting a
 * page's hidden fields back with a command, and the test then reloads the page to see the stored
 * result.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * The console's shell: the area menus, the help frame, the add/remove-columns dialog and
 * the saved searches of a list.
 */
class UiShellJobTest {

    /**
     * Both the first GET and the reopened GET use this same address, so the second page reflects
     * the choice saved for the administrators. setting key.
     */
    private static final String COLUMNS = "AddRemoveColumns.screen?columnAdminSettingNames=name,description"
            + "&columnDisplayNames=col.name,col.description&screenSettingKey=administrators.";

    @Test
    void theAdministrationMenuLeadsToItsScreens() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String menu = RunningManager.get(client, "AdministrationMenu.screen?goToPreferred=true").body();
        assertTrue(menu.contains("id=\"menu_administrators\""), menu);
        // Menu entries call linkTo with HTML-escaped quotes, so the expected text contains &#39;
        // around each screen name.
        assertTrue(menu.contains("linkTo(&#39;Administrators.screen&#39;)"), menu);
        assertTrue(menu.contains("linkTo(&#39;SAMLFederation.screen&#39;)"), menu);
        // The help frame gets its addresses as script string literals.
        String help = RunningManager.get(client, "Help.screen").body();
        // The help page has to contain a local variable whose string literal starts with hc_.
        assertTrue(help.contains("var local = 'hc_"), help);
    }

    @Test
    void aColumnHiddenInTheDialogStaysHidden() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, COLUMNS).body());
        form.put("name", "true");
        form.put("description", "false");
        assertTrue(RunningManager.post(client, "AddRemoveColumns.screen", form).body().contains("smartClose();"));
        String reopened = RunningManager.get(client, COLUMNS).body();
        assertTrue(reopened.contains("id=\"name\" checked=\"checked\""), reopened);
        assertFalse(reopened.contains("id=\"description\" checked=\"checked\""), reopened);
    }

    @Test
    void aSavedSearchIsListedUntilDeleted() throws Exception {
        // The dialog only returns a script for its opener, so the test posts the SAVESEARCHhosts.
        // command to Hosts.screen itself, with the search name as cmdArguments, as that script
        // would.
        HttpClient client = RunningManager.signedIn();
        // The save dialog hands the name to its opener as the command SAVESEARCH<settingKey>.
        Map<String, String> dialog = RunningManager.hiddenFields(RunningManager.get(client, "SaveSearch.screen?settingKey=hosts.").body());
        dialog.put("searchName", "j1 search");
        dialog.put("command", "SAVE");
        assertTrue(RunningManager.post(client, "SaveSearch.screen", dialog).body().contains("post(&#39;SAVESEARCHhosts.&#39;"));
        Map<String, String> list = RunningManager.hiddenFields(RunningManager.get(client, "Hosts.screen").body());
        list.put("command", "SAVESEARCHhosts.");
        list.put("cmdArguments", "j1 search");
        RunningManager.post(client, "Hosts.screen", list);

        String delete = RunningManager.get(client, "DeleteSearch.screen?settingKey=hosts.").body();
        // The search shows up as an option in the delete dialog, which is how the test knows it
        // was saved.
        assertTrue(delete.contains("<option value=\"j1 search\""), delete);
        Map<String, String> form = RunningManager.hiddenFields(delete);
        form.put("command", "DELETE");
        form.put("searchName", "j1 search");
        RunningManager.post(client, "DeleteSearch.screen", form);
        // After DELETE, the name must not appear anywhere on the reopened dialog.
        assertFalse(RunningManager.get(client, "DeleteSearch.screen?settingKey=hosts.").body().contains("j1 search"));
    }
}
