/*
 * Tests GoogleComputeInstanceMetadataHandler on one metadata sample under version "1.0". parse
 * yields the instance ID and zone path, and constructMatchingID yields the ID used to match hosts.
 */
package com.pelsavio.ds.connector.provider.google.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelsavio.ds.connector.common.ConnectorException;

import org.junit.jupiter.api.Test;

class GoogleComputeInstanceMetadataHandlerTest {
    /**
     * The numeric id 4711 is expected back as the string "4711".
     */
    private static final String METADATA = "{\"id\": 4711, \"zone\": \"projects/123456/zones/us-central1-a\", \"name\": \"vm\"}";

    @Test
    void instanceIdAndZoneAreReadAndTheIdMatchesHosts() throws ConnectorException {
        IGoogleComputeInstanceMetadata metadata = GoogleComputeInstanceMetadataHandler.parse("1.0", METADATA);
        assertEquals("4711", metadata.getInstanceID());
        assertEquals("projects/123456/zones/us-central1-a", metadata.getZonePath());
        assertEquals("4711", GoogleComputeInstanceMetadataHandler.constructMatchingID("1.0", METADATA));
    }

    @Test
    void otherVersionsAndBrokenMetadataAreRejected() {
        // Only version "1.0" is accepted. A JSON array in place of an object, and an object
        // without an id, each throw ConnectorException.
        assertThrows(ConnectorException.class, () -> GoogleComputeInstanceMetadataHandler.parse("2.0", METADATA));
        assertThrows(ConnectorException.class, () -> GoogleComputeInstanceMetadataHandler.parse("1.0", "[1,2]"));
        assertThrows(ConnectorException.class,
                () -> GoogleComputeInstanceMetadataHandler.constructMatchingID("1.0", "{\"zone\": \"projects/1/zones/z\"}"));
    }
}
