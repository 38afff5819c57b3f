/*
 * RunningManager.logged captures records of the com.dranotix.manager.webclient.Javascript logger
 * while the block sends three Log.rpc calls, then the records are checked. The asserts expect the
 * level 3 record first and the level 2 record second. The level 9 call must leave nothing.
 */
package com.dranotix.manager.webclient.rpcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * Log.rpc: a page's script line reaches the server log at the level asked (1 info, 2 warn,
 * 3 error); other levels are dropped.
 */
class LogJobTest {

    @Test
    void aScriptLineReachesTheServerLog() throws Exception {
        List<LogRecord> records = RunningManager.logged("com.dranotix.manager.webclient.Javascript", () -> {
            HttpClient client = RunningManager.signedIn();
            // The reply to a logged line is a Log RPC element.
            assertTrue(RunningManager.get(client, "Log.rpc?level=3&message=j1-script-failed").body().contains("<RPC request=\"Log\">"));
            RunningManager.get(client, "Log.rpc?level=2&message=j1-script-warned");
            RunningManager.get(client, "Log.rpc?level=9&message=j1-script-dropped");
        });
        // Exactly two records are expected: level 3 becomes SEVERE, level 2 becomes WARNING, and
        // level 9 adds none.
        assertEquals(2, records.size(), records.toString());
        assertEquals(Level.SEVERE, records.get(0).getLevel());
        assertTrue(records.get(0).getMessage().contains("j1-script-failed"));
        assertEquals(Level.WARNING, records.get(1).getLevel());
    }
}
