/*
 * Sends App Control commands to an agent over a command session and interprets the HTTP replies.
 * Each call first resets the session's error code and message, then builds a GET or POST request
 * for one agent path. It throws ProtocolAgentOperationException when the status is not one of the
 * accepted codes. The two fetch methods wrap the agent's newline-separated JSON objects in
 * brackets and turn the separators into commas, so the bytes form a JSON array. Inventory fetch
 * then maps that array to InventoryItem objects with Jackson, while certificate fetch returns the
 * bytes as they are.
 */
package com.pelsavio.ds.appcontrol.core.protocol.objects;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dranotix.manager.core.protocol.exceptions.ProtocolAgentOperationException;
import com.dranotix.manager.core.protocol.session.CommandProtocolSession;
import com.pelsavio.ds.appcontrol.db.InventoryMetadata;
import com.pelsavio.ds.comms.http.legacy.HttpRequest;
import com.pelsavio.ds.comms.http.legacy.HttpResponse;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;
import com.pelsavio.ds.platform.objects.protocol.ProtocolValidationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppControlSessionUtilities {
    protected final static Log log = LogFactory.getLog(AppControlSessionUtilities.class);

    public static final String DATABASE_NAME_APP_CONTROL = "ac";

    private static final String URL_INVENTORY_FETCH = "/Inventory";
    private static final String URL_BUILD_INVENTORY = "/BuildInventory";
    private static final String URL_TRUSTED_UPDATES = "/AutoAuthorize";

    /**
     * Query parameter name used when a build request carries the inventory metadata ID.
     */
    private static final String SCAN_UUID = "scanUuid";

    /**
     * Invokes inventory fetch command on agent
     * 
     * @param responseStream
     *            stream that receives the inventory items sent by the agent.
     */
    public static FetchInventoryResponse invokeInventoryFetch(final CommandProtocolSession session, final int limit, final long lastItemId,
            ByteArrayOutputStream responseStream) throws ProtocolException {

        log.debug("Entering invokeInventoryFetch()");
        FetchInventoryResponse fetchInventoryResponse = new FetchInventoryResponse();

        // Clears any earlier error state on the session before this request.
        session.resetErrorCodeAndMessage();
        // Example: limit 100 and lastItemId 500 give /Inventory?limit=100&lastItemID=500.
        String url = URL_INVENTORY_FETCH + "?" + "limit=" + limit + "&" + "lastItemID=" + lastItemId;

        HttpRequest httpRequest = new HttpRequest("GET", url, "HTTP/1.1");

        // The opening bracket must be written before the agent's bytes are appended. This assumes
        // responseStream starts empty, since the comma replacement below begins at index 1.
        responseStream.write('[');

        long startTime = 0;
        if (log.isDebugEnabled()) {
            startTime = System.currentTimeMillis();
        }
        HttpResponse httpResponse = session.sendHttpGetRequestBinaryResponse(httpRequest, responseStream);
        if (log.isDebugEnabled()) {
            double elapsedTimeInSecs = (double) (System.currentTimeMillis() - startTime) / 1000;
            final String timingMessage = String.format("GET %1$s took %2$.2f seconds", url, elapsedTimeInSecs);
            log.debug(timingMessage);
        }

        // Both 200 and 206 (HTTP partial content) are accepted, and the code is stored in the
        // result at the end so the caller can tell them apart. On any other code the method throws
        // before the closing bracket is written.
        if (httpResponse.getResponseCode() != 200 && httpResponse.getResponseCode() != 206) {
            throw new ProtocolAgentOperationException("Did not get OK from get inventory command: " + httpResponse.getResponseMessage());
        }
        responseStream.write(']');

        byte[] responseBuf = responseStream.toByteArray();
        if (log.isDebugEnabled()) {
            log.debug(new String(responseBuf));
        }
        // Turn the line breaks between the bracketed items into separators so the buffer parses as a JSON array
        replaceAll(responseBuf, (byte) '\n', (byte) ',', 1, responseBuf.length - 2);
        // Worked example: agent bytes {a}\n{b}\n give [{a}\n{b}\n] of length 10. The range from 1
        // up to 8 turns index 4 into a comma and leaves index 8, giving [{a},{b}\n], which parses
        // because the final newline is plain whitespace. Carriage returns become spaces so they
        // cannot split items.
        replaceAll(responseBuf, (byte) '\r', (byte) ' ', 1, responseBuf.length - 2);

        if (responseBuf.length > 0) {
            fetchInventoryResponse.setInventoryItems(convertAgentInventoryJsonResponse(responseBuf));
        } else {
            fetchInventoryResponse.setInventoryItems(Collections.<InventoryItem>emptyList());
        }

        fetchInventoryResponse.setResponseCode(httpResponse.getResponseCode());
        return fetchInventoryResponse;

    }

    /**
     * Fetches the certificate inventory with the same bracket and separator framing as
     * invokeInventoryFetch. It accepts only 200 and 206, and returns the JSON array bytes
     * unparsed, without a timing log.
     */
    public static byte[] invokeCertificateFetch(final CommandProtocolSession session, ByteArrayOutputStream responseStream)
            throws ProtocolException {

        log.debug("Entering invokeCertificateFetch()");

        session.resetErrorCodeAndMessage();
        String url = URL_INVENTORY_FETCH + "?Certificates=1";

        HttpRequest httpRequest = new HttpRequest("GET", url, "HTTP/1.1");

        responseStream.write('[');

        HttpResponse httpResponse = session.sendHttpGetRequestBinaryResponse(httpRequest, responseStream);

        if (httpResponse.getResponseCode() != 200 && httpResponse.getResponseCode() != 206) {
            throw new ProtocolAgentOperationException("Did not get OK from get certificate inventory command: " + httpResponse.getResponseMessage());
        }
        responseStream.write(']');

        byte[] responseBuf = responseStream.toByteArray();
        if (log.isDebugEnabled()) {
            log.debug(new String(responseBuf));
        }
        replaceAll(responseBuf, (byte) '\n', (byte) ',', 1, responseBuf.length - 2);
        replaceAll(responseBuf, (byte) '\r', (byte) ' ', 1, responseBuf.length - 2);
        return responseBuf;

    }

    /**
     * Asks the agent to start an inventory build. Returns true on 200 and false on 503, which the
     * agent sends when a build is already running. Any other code sets the given metadata, if
     * present, to FAILED on the object only and throws.
     */
    public static boolean buildInventory(final CommandProtocolSession session, InventoryMetadata inventoryMetadata) throws ProtocolException {

        log.debug("Entering buildInventory()");
        session.resetErrorCodeAndMessage();
        String buildInventoryUrl = formBuildInventoryUrl(inventoryMetadata);

        HttpRequest httpRequest = new HttpRequest("POST", buildInventoryUrl, "HTTP/1.1");

        HttpResponse httpResponse = session.sendHttpRequest(httpRequest);

        switch (httpResponse.getResponseCode()) {
        case 200: {
            log.debug("Successfully sent a request to agent to build inventory; request url:" + buildInventoryUrl);
            return true;
        }
        case 503: {
            log.debug("Sent a request to agent but build inventory is already in progress." + " This request will be ignored by agent; request url: "
                    + buildInventoryUrl);
            return false;
        }
        default: {
            log.warn("Failed to request inventory build: " + httpResponse.getResponseCode() + " " + httpResponse.getResponseMessage());
            if (inventoryMetadata != null) {
                inventoryMetadata.setState(InventoryMetadata.State.FAILED);
            }
            throw new ProtocolAgentOperationException("Failed to trigger build inventory; request url: " + buildInventoryUrl + ", response from agent: "
                    + httpResponse.getResponseMessage());
        }
        }

    }

    /**
     * Replaces matching bytes in place within the half-open range from fromIndexInclusive to
     * toIndexExclusive; an empty or reversed range changes nothing.
     */
    private static void replaceAll(byte[] responseBuf, byte replaceThis, byte withThis, int fromIndexInclusive, int toIndexExclusive) {
        for (int i = fromIndexInclusive; i < toIndexExclusive; i++) {
            if (responseBuf[i] == replaceThis)
                responseBuf[i] = withThis;
        }
    }

    /**
     * Example: metadata ID 42 gives /BuildInventory?scanUuid=42; null metadata or a null ID gives
     * plain /BuildInventory.
     */
    private static String formBuildInventoryUrl(final InventoryMetadata inventoryMetadata) {
        final StringBuilder urlBuilder = new StringBuilder(URL_BUILD_INVENTORY);
        if (inventoryMetadata != null && inventoryMetadata.getInventoryMetadataID() != null) {
            urlBuilder.append("?").append(SCAN_UUID).append("=").append(inventoryMetadata.getInventoryMetadataID());
        }
        return urlBuilder.toString();
    }

    private static List<InventoryItem> convertAgentInventoryJsonResponse(byte[] agentInventoryJsonResponse) throws ProtocolValidationException {
        ObjectMapper objectMapper = new ObjectMapper();
        // Unknown properties are ignored, so extra fields sent by the agent do not fail the
        // mapping.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        JsonFactory jsonFactory = new MappingJsonFactory(objectMapper);

        try (ByteArrayInputStream bais = new ByteArrayInputStream(agentInventoryJsonResponse);
                JsonParser parser = jsonFactory.createParser(bais)) {
            // parser.readValueAs needs an instance of TypeReference for type-safe deserialization of generic containers.
            return parser.readValueAs(new TypeReference<List<InventoryItem>>() {
            });
        } catch (JsonParseException jpe) {
            // JsonParseException is caught before IOException because it is a subclass; this
            // separates malformed JSON from read failures in the message.
            throw new ProtocolValidationException("Invalid inventory returned from agent", jpe);
        } catch (IOException ioe) {
            throw new ProtocolValidationException("Failed reading inventory response from agent", ioe);
        }
    }

    /**
     * Turns trusted update mode on or off on the agent with a GET request. Only 200 counts as
     * success; anything else is logged and thrown.
     */
    public static void setTrustedUpdateMode(final CommandProtocolSession session, boolean enabled, Integer duration) throws ProtocolException {
        log.debug("Entering setTrustedUpdateMode()");

        session.resetErrorCodeAndMessage();
        String trustedUpdateUrl = formTrustedUpdateUrl(enabled, duration);
        HttpResponse response = session.sendHttpRequest(new HttpRequest("GET", trustedUpdateUrl, "HTTP/1.1"));

        switch (response.getResponseCode()) {
        case 200: {
            log.debug("Successfully sent a request to agent for trusted updates; request url:" + trustedUpdateUrl);
            break;
        }
        default: {
            log.warn("Failed to change trusted update mode: " + response.getResponseCode() + " " + response.getResponseMessage());
            throw new ProtocolAgentOperationException("Failed to change trusted update mode; request url: " + trustedUpdateUrl + ", response from agent: "
                    + response.getResponseMessage());
        }
        }
    }

    /**
     * Example: enabled true with duration 30 gives /AutoAuthorize?on=1&timeoutMinutes=30; a null
     * duration drops the timeout parameter.
     */
    private static String formTrustedUpdateUrl(boolean enabled, Integer duration) {
        final StringBuilder urlBuilder = new StringBuilder(URL_TRUSTED_UPDATES);
        urlBuilder.append("?on=").append(enabled ? "1" : "0");
        if (duration != null) {
            urlBuilder.append("&timeoutMinutes=").append(duration);
        }
        return urlBuilder.toString();
    }

}
