/*
 * Signs in to a running manager, posts a global application control rule by SHA-256 hash, and
 * checks that the listing shows the hash, the description and a block action, then checks that a
 * malformed hash is refused with 400.
 */
package com.pelsavio.ds.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * /api application control: a global block rule by SHA-256 is made and listed; a malformed hash
 * is refused.
 */
class ApiApplicationControlJobTest {

    /**
     * A 64-character lowercase hex digest; the listing returns it in uppercase, so the check
     * compares against SHA256.toUpperCase().
     */
    private static final String SHA256 = "3f79bb7b435b05321651daefd374cdc681dc06faa65e374e38337b88ca046dea";

    @Test
    void aGlobalBlockRuleIsMadeAndListed() throws Exception {
        Map<String, String> session = RunningManager.apiSignIn();

        // Rules are sent as an array under applicationControlGlobalRules; no action is given, and
        // the listing is expected to show "block".
        HttpResponse<String> made = RunningManager.api("POST", "applicationcontrolglobalrules", session,
                "{\"applicationControlGlobalRules\":[{\"sha256\":\"" + SHA256 + "\",\"description\":\"API blocked tool\"}]}");
        assertEquals(200, made.statusCode(), made.body());
        String list = RunningManager.api("GET", "applicationcontrolglobalrules", session, null).body();
        assertTrue(list.contains("\"sha256\":\"" + SHA256.toUpperCase() + "\""), list);
        assertTrue(list.contains("\"description\":\"API blocked tool\""), list);
        assertTrue(list.contains("\"action\":\"block\""), list);

        // A value that is not a hex digest is refused with 400.
        HttpResponse<String> refused = RunningManager.api("POST", "applicationcontrolglobalrules", session,
                "{\"applicationControlGlobalRules\":[{\"sha256\":\"not-a-hash\"}]}");
        assertEquals(400, refused.statusCode(), refused.body());
    }
}
