/*
 * Runs the developer screens through one signed-in client: a query and its CSV export, an update
 * and its row count, hidden settings saved and read back, a logging level that must be refused,
 * and profiling settings. Hidden settings are posted under generated field names found by their
 * row titles, each with a _Flag field set to true. The logging-level test puts the setting back in
 * a finally block, so a failed check does not leave it changed.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * The developer screens (developer mode is on): a database query and its CSV, a hidden system
 * setting changed and read back, the profiling settings saved.
 */
class DeveloperToolsJobTest {

    @Test
    void aQueryShowsItsRowsAndExportsThemAsCsv() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, "Query.screen").body());
        form.put("command", "RUN");
        form.put("query", "SELECT username FROM administrators ORDER BY administratorid;");
        // The heading repeats the query without its closing semicolon, followed by " (".
        assertTrue(RunningManager.post(client, "Query.screen", form).body().contains("<h2>SELECT username FROM administrators ORDER BY administratorid ("));
        // The same form is posted again with CSV as the argument, so the same query is run and
        // sent back as CSV.
        form.put("cmdArguments", "CSV");
        String csv = RunningManager.post(client, "Query.screen", form).body();
        // The CSV must begin with the column name, then hold the user's row.
        assertTrue(csv.startsWith("username"), csv);
        assertTrue(csv.contains(RunningManager.USERNAME), csv);
    }

    @Test
    void anUpdateShowsTheRowsItUpdated() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, "Query.screen").body());
        form.put("command", "RUN");
        // Setting username to itself changes no data. The WHERE clause matches the single row
        // named administrator, so the count shown must be 1.
        form.put("query", "UPDATE administrators SET username = username WHERE username = 'administrator';");
        String page = RunningManager.post(client, "Query.screen", form).body();
        assertTrue(Pattern.compile(">Rows Updated</th>.*<td[^>]*>1</td>").matcher(page).find(), page);
    }

    @Test
    void aHiddenSettingIsChangedAndReadBack() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String page = RunningManager.get(client, "Hidden.screen").body();
        // The setting's input name is generated (___ followed by hex), so it is captured from the
        // hidden _Flag input that follows the row's title.
        Matcher field = Pattern.compile("title=\"settings.configuration.maximumNumberOfSavedSearches\">[^<]*</th>\\s*<td><input type=\"hidden\" name=\"(___[0-9a-f]+)_Flag\"").matcher(page);
        assertTrue(field.find(), page);
        Map<String, String> form = RunningManager.hiddenFields(page);
        form.put("command", "SAVE");
        form.put(field.group(1) + "_Flag", "true");
        form.put(field.group(1), "7");
        RunningManager.post(client, "Hidden.screen", form);
        // Reading the screen back must show the new value 7 in the same generated field.
        assertTrue(RunningManager.get(client, "Hidden.screen").body().contains("name=\"" + field.group(1) + "\" value=\"7\""));
    }

    @Test
    void aLoggingLevelThatIsNoLevelNameIsRefused() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String page = RunningManager.get(client, "Hidden.screen").body();
        Matcher field = Pattern.compile("title=\"settings.logging.agentCommunications\">[^<]*</th>\\s*<td><input type=\"hidden\" name=\"(___[0-9a-f]+)_Flag\"").matcher(page);
        assertTrue(field.find(), page);
        Map<String, String> form = RunningManager.hiddenFields(page);
        form.put("command", "SAVE");
        form.put(field.group(1) + "_Flag", "true");
        // Saving DEBUG must come back with the "Bad level" error message.
        form.put(field.group(1), "DEBUG");
        try {
            page = RunningManager.post(client, "Hidden.screen", form).body();
            assertTrue(page.contains("<div id=\"message\" class=\"alert-message error\">Bad level"), page);
            // a later save of the screen, the stored value unchanged, still shows it
            form.put(field.group(1) + "_Flag", "false");
            assertTrue(RunningManager.post(client, "Hidden.screen", form).body().contains("name=\"" + field.group(1) + "\""));
        } finally {
            // The flag is set to true again so that the blank value is actually saved, clearing
            // the setting even if an assertion failed.
            form.put(field.group(1) + "_Flag", "true");
            form.put(field.group(1), "");
            RunningManager.post(client, "Hidden.screen", form);
        }
    }

    @Test
    void profilingSettingsAreSaved() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, "ProfilingSettings.screen").body());
        form.put("command", "SAVE");
        form.put("profilingEnabled", "true");
        form.put("profileMethodsLongerThan", "750");
        form.put("profileMaintenanceJobsLongerThan", "1000");
        form.put("tenant", "-1");
        form.put("service", "All Services");
        form.put("dsJmxLogFileSize", "10");
        form.put("dsJmxLogFileRotations", "5");
        RunningManager.post(client, "ProfilingSettings.screen", form);
        String saved = RunningManager.get(client, "ProfilingSettings.screen").body();
        assertTrue(saved.contains("id=\"profilingEnabled\" checked=\"checked\""), saved);
        // The 750 ms value is checked in the page's input, next to the enabled checkbox.
        assertTrue(saved.contains("name=\"profileMethodsLongerThan\" id=\"profileMethodsLongerThan\" value=\"750\""), saved);
    }
}
