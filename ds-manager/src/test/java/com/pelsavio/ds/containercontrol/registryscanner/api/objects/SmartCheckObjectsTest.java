/*
 * Verifies that the registry scanner's JSON objects map to and from plain Jackson with an
 * `ObjectMapper`. An image page is read into nested finding counts and a paging cursor. A webhook
 * is written under the scanner's field names and read back with the ID the scanner assigned. A
 * login request nests the user's credentials, and a session reply yields its token. Each test
 * writes its JSON by hand, so the assertions fix the exact property names the client relies on.
 */
package com.pelsavio.ds.containercontrol.registryscanner.api.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/**
 * The scanner's replies and requests as the registry scanner client reads and writes them.
 */
class SmartCheckObjectsTest {

    /**
     * A default mapper, so reading fails on unknown properties unless the target types tolerate
     * them; the image page's "extra", the webhook's "href" and the session's "expires" and "user"
     * test exactly that.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void imagePageGivesTheUnresolvedCountsAndTheNextCursor() throws Exception {
        // The findings carry both total and unresolved counts; reading high from the total branch
        // would give 9 instead of the expected 3.
        String page = "{\"images\":[{\"id\":\"i1\",\"digest\":\"sha256:abc\",\"status\":\"completed\",\"extra\":1,"
            + "\"findings\":{\"malware\":2,\"vulnerabilities\":{\"total\":{\"high\":9},"
            + "\"unresolved\":{\"defcon1\":0,\"critical\":1,\"high\":3}}}}],\"next\":\"c2\"}";
        SmartCheckRegistryImages images = mapper.readValue(page, SmartCheckRegistryImages.class);
        assertEquals("c2", images.getNext());
        SmartCheckRegistryImage image = images.getImages()[0];
        assertEquals("sha256:abc", image.getDigest());
        assertEquals(Integer.valueOf(2), image.getFindings().getMalware());
        SmartCheckRegistryImage.ImageFindingCounts unresolved = image.getFindings().getVulnerabilities().getUnresolved();
        assertEquals(Integer.valueOf(1), unresolved.getCritical());
        assertEquals(Integer.valueOf(3), unresolved.getHigh());
        assertNull(unresolved.getLow(), "a severity the scanner left out stays unset");
    }

    @Test
    void webhookIsWrittenWithTheScannerNamesAndReadBackWithItsID() throws Exception {
        SmartCheckWebhook webhook = new SmartCheckWebhook();
        webhook.setHookUrl("https://manager.example/webhook/1");
        webhook.setEvents(new SmartCheckWebhook.SmartCheckEventType[] { SmartCheckWebhook.SmartCheckEventType.SCAN_COMPLETED });
        webhook.setInsecureSkipVerify(false);
        JsonNode json = mapper.readTree(mapper.writeValueAsString(webhook));
        assertEquals("https://manager.example/webhook/1", json.get("hookURL").asText());
        assertEquals("scan-completed", json.get("events").get(0).asText());
        // This checks that the key is absent, not that it is null, so a serializer that wrote
        // "id":null would fail here.
        assertTrue(!json.has("id"), "an unset ID is not sent");

        // The reply uses the wire name "scan-completed", which has to map back to the same enum
        // constant that was written out as that string.
        SmartCheckWebhook created = mapper.readValue("{\"id\":\"w-7\",\"events\":[\"scan-completed\"],\"href\":\"/api/webhooks/w-7\"}", SmartCheckWebhook.class);
        assertEquals("w-7", created.getId());
        assertEquals(SmartCheckWebhook.SmartCheckEventType.SCAN_COMPLETED, created.getEvents()[0]);
    }

    @Test
    void loginRequestCarriesTheUserAndTheSessionReplyItsToken() throws Exception {
        // The constructor's two arguments are expected nested under a "user" object as userID and
        // password, not at the top level.
        JsonNode login = mapper.readTree(mapper.writeValueAsString(new SmartCheckCreateSessionRequest("admin", "secret")));
        assertEquals("admin", login.get("user").get("userID").asText());
        assertEquals("secret", login.get("user").get("password").asText());
        SmartCheckCreateSessionResponse session = mapper.readValue(
            "{\"id\":\"s1\",\"token\":\"t\",\"expires\":\"2030-01-01T00:00:00Z\",\"user\":{}}", SmartCheckCreateSessionResponse.class);
        assertEquals("t", session.getToken());
        assertEquals("s1", session.getId());
    }
}
