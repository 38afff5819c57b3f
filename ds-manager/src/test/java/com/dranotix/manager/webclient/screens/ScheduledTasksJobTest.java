/*
 * Exercises the scheduled task and event-based task wizards and the properties screen of existing
 * tasks. Each wizard is driven by posting its hidden fields merged with one fixed set of inputs
 * until a page closes the window, which marks that the wizard finished. The tests then find the
 * task in the scheduled tasks list by name and open its properties by ID. One test runs a task at
 * once and polls the list until the last-run cell is filled. Tests share only the running manager;
 * each task they create keeps its own name.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * A daily "send policy" task is created through the scheduled task wizard, appears in the
 * list without a last run, and after "run now" the scheduler runs it: the list shows its last run;
 * its properties are then saved under a new name.
 * An event-based task made through its wizard is listed with the event-based tasks.
 */
class ScheduledTasksJobTest {

    /**
     * Put into the row pattern of taskRow as is, so it must hold no regex metacharacters.
     */
    private static final String NAME = "Nightly policy push";

    private static String textValue(String page, String name) {
        // Reads the value of an input whose name and id are the given name, with the attributes in
        // that order. The test fails if no such input is found.
        Matcher m = Pattern.compile("name=\"" + name + "\" id=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(m.find(), name);
        return m.group(1);
    }

    /** The task's row: its id and its cells name, type, schedule, last run, next run. */
    private static Matcher taskRow(HttpClient client) throws Exception {
        String list = RunningManager.get(client, "ScheduledTasks.screen").body();
        // Group 1 is the task's data-id. The type and schedule cells are skipped, and group 2 is
        // the last-run cell, which is empty until the task has run.
        Matcher row = Pattern.compile("data-id=\"(\\d+)\"[^>]*><td>" + NAME + "</td><td>[^<]*</td><td>[^<]*</td><td>([^<]*)</td>").matcher(list);
        assertTrue(row.find(), list);
        return row;
    }

    @Test
    void taskIsCreatedThroughTheWizardAndRunsNow() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String page = RunningManager.get(client, "ScheduledTaskWizard.screen").body();
        // Kept in insertion order and applied again on every step, because each step's hidden
        // fields replace the whole form.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("typePartsString", ":9");
        fields.put("frequency", "2");
        // The wizard's own default start date and time are sent back unchanged.
        fields.put("date2", textValue(page, "date2"));
        fields.put("time2", textValue(page, "time2"));
        fields.put("timezoneDaily", "UTC");
        fields.put("dailyFreq", "1");
        fields.put("name", NAME);
        fields.put("enabled", "true");
        // Not run at creation, so the last-run cell starts empty and the later run can be seen.
        fields.put("runTaskNow", "false");
        Map<String, String> form = RunningManager.hiddenFields(page);
        form.putAll(fields);
        // The first post carries no command. The loop then posts NEXTORFINISH at most six times
        // and stops as soon as a page closes the window.
        page = RunningManager.post(client, "ScheduledTaskWizard.screen", form).body();
        for (int step = 0; step < 6 && !page.contains("window.close()"); step++) {
            form = RunningManager.hiddenFields(page);
            form.putAll(fields);
            form.put("command", "NEXTORFINISH");
            page = RunningManager.post(client, "ScheduledTaskWizard.screen", form).body();
        }
        assertTrue(page.contains("window.close()"), page);

        Matcher row = taskRow(client);
        assertEquals("", row.group(2));

        Map<String, String> run = new LinkedHashMap<>();
        run.put("command", "EXECUTE");
        run.put("cmdArguments", row.group(1));
        assertEquals(200, RunningManager.submit(client, "ScheduledTasks.screen", run).statusCode());
        // The row Matcher is tied to the page it was made from, so the list is fetched again on
        // each try; this polls for at most 60 × 500 ms = 30 s.
        for (int i = 0; i < 60 && row.group(2).isEmpty(); i++) {
            Thread.sleep(500);
            row = taskRow(client);
        }
        // A filled last run holds a time of day, so a colon is enough to tell it from the empty
        // cell.
        assertTrue(row.group(2).contains(":"), "last run: " + row.group(2));

        String properties = "ScheduledTaskProperties.screen?scheduledTaskID=" + row.group(1);
        // All form fields are kept and only the name is changed, so the save sends the rest of the
        // task as it was.
        Map<String, String> edit = RunningManager.formFields(RunningManager.get(client, properties).body());
        edit.put("name", NAME + " (renamed)");
        edit.put("command", "SAVE");
        RunningManager.post(client, "ScheduledTaskProperties.screen", edit);
        assertEquals(NAME + " (renamed)", RunningManager.formFields(RunningManager.get(client, properties).body()).get("name"));
    }

    @Test
    void componentUpdateTaskWithoutTargetStepIsCreated() throws Exception {
        // its type skips the details (target computers) step: from the schedule straight to the name
        createTask(RunningManager.signedIn(), "Nightly component update", Map.of("typePartsString", ":19"));
    }

    /** Finishes the scheduled task wizard with the fields (a daily schedule added); the task's ID. */
    private static int createTask(HttpClient client, String name, Map<String, String> typeFields) throws Exception {
        String page = RunningManager.get(client, "ScheduledTaskWizard.screen").body();
        // A copy is made so the immutable map passed in is never changed. The command is part of
        // the fields, so every post, the first one too, moves the wizard on.
        Map<String, String> fields = new LinkedHashMap<>(typeFields);
        fields.putAll(Map.of("frequency", "2", "date2", textValue(page, "date2"), "time2", textValue(page, "time2"),
                "timezoneDaily", "UTC", "dailyFreq", "1", "name", name, "command", "NEXTORFINISH"));
        for (int step = 0; step < 6 && !page.contains("window.close()"); step++) {
            Map<String, String> form = RunningManager.hiddenFields(page);
            form.putAll(fields);
            page = RunningManager.post(client, "ScheduledTaskWizard.screen", form).body();
        }
        assertTrue(page.contains("window.close()"), page);
        // The new task's ID is looked up by name in the scheduled tasks list.
        return RunningManager.rowID(RunningManager.get(client, "ScheduledTasks.screen").body(), name);
    }

    @Test
    void reportTaskPropertiesRepostWithoutATemplate() throws Exception {
        HttpClient client = RunningManager.signedIn();
        int id = createTask(client, "Daily summary report", Map.of("typePartsString", ":10", "reportTemplates", "SummaryReport"));
        String properties = "ScheduledTaskProperties.screen?scheduledTaskID=" + id;
        Map<String, String> form = RunningManager.formFields(RunningManager.get(client, properties).body());
        // the template select's first option, "select a report", reposts the screen
        form.put("reportTemplates", "");
        // With the template select emptied, the post only reloads the screen, which must still
        // show the task's name.
        String page = RunningManager.post(client, "ScheduledTaskProperties.screen", form).body();
        assertTrue(page.contains("value=\"Daily summary report\""), page);
    }

    @Test
    void discoveryTaskPropertiesRepostShowsItsRange() throws Exception {
        HttpClient client = RunningManager.signedIn();
        int id = createTask(client, "Daily discovery",
                Map.of("typePartsString", ":4", "discoveryType", "range", "discoveryIPRangeFrom", "10.0.0.1", "discoveryIPRangeTo", "10.0.0.9"));
        String properties = "ScheduledTaskProperties.screen?scheduledTaskID=" + id;
        Map<String, String> form = RunningManager.formFields(RunningManager.get(client, properties).body());
        // Posting the unchanged form reloads the screen, which must show the range row from the
        // task's discovery settings.
        String page = RunningManager.post(client, "ScheduledTaskProperties.screen", form).body();
        assertTrue(page.contains("<td>scheduledTask.details.discovery.range</td>"), page);
    }

    @Test
    void eventBasedTaskIsCreatedThroughItsWizard() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("typePartsString", ":1001");
        fields.put("deactivateComputer", "true");
        fields.put("name", "Deactivate new computers");
        // As in createTask, the command is part of the fields, so each post moves on; the loop
        // stops once a page closes the window.
        fields.put("command", "NEXTORFINISH");
        String page = RunningManager.get(client, "EventBasedTaskWizard.screen").body();
        for (int step = 0; step < 6 && !page.contains("window.close()"); step++) {
            Map<String, String> form = RunningManager.hiddenFields(page);
            form.putAll(fields);
            page = RunningManager.post(client, "EventBasedTaskWizard.screen", form).body();
        }
        assertTrue(page.contains("window.close()"), page);
        // Event-based tasks are listed separately, on the list screen with eventBased=true.
        String list = RunningManager.get(client, "ScheduledTasks.screen?eventBased=true").body();
        assertTrue(list.contains("<td>Deactivate new computers</td>"), list);
    }
}
