/*
 * Drives the API-key wizard through a cycle of fetching the form and posting it back, and judges
 * each key by the status that the /api policies endpoint returns. A key with no name is refused,
 * while a named key yields a secret that gets 200. Lock, unlock and delete then move that status
 * to 401, 200 and 401, in that order. A second test checks which toolbar buttons the API-keys mode
 * of the administrators list offers, compared with the plain list.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * API keys: the API-keys list's New opens the key wizard, which refuses a key without a name, makes
 * one and shows its secret; the secret authenticates /api until the key is locked (at once), again
 * once unlocked, and no more once the key is deleted from its properties. The API-keys list offers
 * the keys' toolbar, not the administrators' one.
 */
class APIKeysJobTest {

    /**
     * Loads the wizard page for the query to pick up its hidden state, lays the given fields over
     * it and posts it, returning the response HTML; a given field replaces a hidden field of the
     * same name.
     */
    private static String wizard(HttpClient client, String query, Map<String, String> fields) throws Exception {
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, "APIKeyWizard.screen?" + query).body());
        form.putAll(fields);
        return RunningManager.post(client, "APIKeyWizard.screen", form).body();
    }

    /**
     * Returns only the HTTP status of a policies GET sent with the secret in the api-secret-key
     * header: 200 means the key is accepted and 401 that it is refused.
     */
    private static int policiesBy(String secretKey) throws Exception {
        return RunningManager.api("GET", "policies", Map.of("api-secret-key", secretKey), null).statusCode();
    }

    @Test
    void aKeyMadeInTheConsoleAuthenticatesUntilLockedOrDeleted() throws Exception {
        HttpClient client = RunningManager.signedIn();
        assertTrue(RunningManager.get(client, "Administrators.screen?mode=1").body().contains("APIKeyWizard.screen?mode=1"));
        // The map is mutable because keyName is replaced below; the empty name is what brings
        // error.name.required.
        Map<String, String> key = new HashMap<>(Map.of("command", "NEXTORFINISH", "keyName", "", "roleID", "1", "locale", "en_US", "timezone", "UTC"));
        assertTrue(wizard(client, "mode=1&administratorID=0", key).contains("error.name.required"));

        key.put("keyName", "j1-automation");
        // With mode=0 the wizard creates the key, and the secret is read from the secretKey input
        // of its reply for every later status check.
        Matcher secret = Pattern.compile("id=\"secretKey\" value=\"([^\"]+)\"").matcher(wizard(client, "mode=0", key));
        assertTrue(secret.find());
        assertEquals(200, policiesBy(secret.group(1)));
        // The key's row id, found by its name in the API-keys list, is what the LOCK, UNLOCK and
        // DELETE commands address through administratorID.
        int id = RunningManager.rowID(RunningManager.get(client, "Administrators.screen?mode=1").body(), "j1-automation");

        wizard(client, "mode=1&administratorID=" + id, Map.of("command", "LOCK"));
        assertEquals(401, policiesBy(secret.group(1)));
        wizard(client, "mode=1&administratorID=" + id, Map.of("command", "UNLOCK"));
        assertEquals(200, policiesBy(secret.group(1)));
        wizard(client, "mode=1&administratorID=" + id, Map.of("command", "DELETE"));
        assertEquals(401, policiesBy(secret.group(1)));
    }

    @Test
    void theAPIKeysPageOffersTheKeysToolbarOnly() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String keys = RunningManager.get(client, "Administrators.screen?mode=1").body();
        assertTrue(keys.contains("value=\"apiKeys.lockout\""), keys);
        assertFalse(keys.contains("administrators.setPassword") || keys.contains("administrators.assignRole")
                || keys.contains("administrators.synchronizeDirectory"), keys);
        assertTrue(RunningManager.get(client, "Administrators.screen").body().contains("value=\"administrators.setPassword\""));
    }
}
