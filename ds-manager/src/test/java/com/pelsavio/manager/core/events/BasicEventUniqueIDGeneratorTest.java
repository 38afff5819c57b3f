/*
 * Checks that BasicEventUniqueIDGenerator gives an event a stable ID of 32 lowercase hex
 * characters derived from its parameters.
 */
package com.pelsavio.manager.core.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BasicEventUniqueIDGeneratorTest {

    @Test
    void theSameAgentEventGetsTheSameIdAndOtherHostsAnother() {
        BasicEventUniqueIDGenerator generator = new BasicEventUniqueIDGenerator();
        String id = generator.computeUniqueID(params(1, 7));
        // protocolObject is a new Object on each call, so equal IDs show that entry does not
        // change the result.
        assertEquals(id, generator.computeUniqueID(params(1, 7)));
        assertTrue(id.matches("[0-9a-f]{32}"));
        // Changing only the host or only the agent event identifier gives another ID.
        assertNotEquals(id, generator.computeUniqueID(params(2, 7)));
        assertNotEquals(id, generator.computeUniqueID(params(1, 8)));
    }

    private static Map<String, Object> params(int hostID, long agentEventID) {
        Map<String, Object> params = new HashMap<>();
        params.put("tenantID", 3);
        params.put("hostID", hostID);
        params.put("AgentEventIdentifier", agentEventID);
        params.put("eventTime", new Date(1000));
        params.put("protocolObject", new Object());
        return params;
    }
}
