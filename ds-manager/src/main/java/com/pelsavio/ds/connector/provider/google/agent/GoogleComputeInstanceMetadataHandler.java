/*
 * Turns the version and JSON text that an agent reports into an IGoogleComputeInstanceMetadata,
 * and from that the instance ID used as a host's matching ID. parse checks the version first, then
 * rejects blank input, then parses with Gson and copies "id" and "zone" into the private immutable
 * Metadata. constructMatchingID calls parse and then rejects a missing or empty ID. Gson's parsing
 * and conversion failures are rethrown as ConnectorException with JSON_PARSING_ERROR, so callers
 * handle a single exception type.
 */
package com.pelsavio.ds.connector.provider.google.agent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.pelsavio.ds.connector.common.ConnectorException;
import com.pelsavio.ds.connector.common.ConnectorExceptionErrorCode;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the instance metadata that agents on Compute Engine send. Version "1.0" is the JSON of
 * the metadata server's instance document, of which the "id" and "zone" members are used.
 */
public final class GoogleComputeInstanceMetadataHandler {
    public static final String METADATA_VERSION_1_0 = "1.0";

    private GoogleComputeInstanceMetadataHandler() {
    }

    /**
     * @throws ConnectorException UNSUPPORTED_METADATA_VERSION_ERROR for another version,
     *         JSON_PARSING_ERROR for metadata that is not a JSON object
     */
    public static IGoogleComputeInstanceMetadata parse(String metadataVersion, String metadata) throws ConnectorException {
        // The version is trimmed before the compare, so " 1.0 " is accepted. A null version trims
        // to null and fails the equals, which gives the unsupported-version error rather than a
        // NullPointerException.
        if (!METADATA_VERSION_1_0.equals(StringUtils.trim(metadataVersion))) {
            throw new ConnectorException("Unsupported Google instance metadata version: " + metadataVersion,
                    ConnectorExceptionErrorCode.UNSUPPORTED_METADATA_VERSION_ERROR);
        }
        // Null, empty or whitespace-only metadata fails here with INVALID_NULL_VALUE, before Gson
        // sees it.
        if (StringUtils.isBlank(metadata)) {
            throw new ConnectorException("Empty Google instance metadata", ConnectorExceptionErrorCode.INVALID_NULL_VALUE);
        }
        try {
            JsonElement parsed = JsonParser.parseString(metadata);
            if (!parsed.isJsonObject()) {
                throw new ConnectorException("Google instance metadata is not a JSON object",
                        ConnectorExceptionErrorCode.JSON_PARSING_ERROR);
            }
            JsonObject json = parsed.getAsJsonObject();
            return new Metadata(getString(json, "id"), getString(json, "zone"));
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            throw new ConnectorException("Cannot parse Google instance metadata", e,
                    ConnectorExceptionErrorCode.JSON_PARSING_ERROR);
        }
    }

    /**
     * The matching ID of a connector host is the instance ID.
     */
    public static String constructMatchingID(String metadataVersion, String metadata) throws ConnectorException {
        String instanceID = parse(metadataVersion, metadata).getInstanceID();
        // A missing, null or empty "id" stops here. The zone is not checked, so metadata that has
        // only an ID still yields a matching ID.
        if (StringUtils.isEmpty(instanceID)) {
            throw new ConnectorException("Google instance metadata has no instance ID",
                    ConnectorExceptionErrorCode.INVALID_NULL_VALUE);
        }
        return instanceID;
    }

    /**
     * A missing member and an explicit JSON null both give null. A number such as 1234567890 comes
     * back as the text "1234567890".
     */
    private static String getString(JsonObject json, String member) {
        JsonElement value = json.get(member);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static final class Metadata implements IGoogleComputeInstanceMetadata {
        private final String instanceID;
        private final String zonePath;

        private Metadata(String instanceID, String zonePath) {
            this.instanceID = instanceID;
            this.zonePath = zonePath;
        }

        @Override
        public String getInstanceID() {
            return instanceID;
        }

        @Override
        public String getZonePath() {
            return zonePath;
        }

        @Override
        public String toString() {
            return "{id=" + instanceID + ", zone=" + zonePath + "}";
        }
    }
}
