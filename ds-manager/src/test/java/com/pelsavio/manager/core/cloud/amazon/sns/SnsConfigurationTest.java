/*
 * Parses an SNS configuration from JSON and checks how its statements match events and which
 * documents isJSONValid accepts. Each statement has a topic and conditions keyed by condition
 * name, and it matches an event's attributes when its StringEquals values include the event's
 * value.
 */
package com.pelsavio.manager.core.cloud.amazon.sns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelsavio.manager.core.cloud.amazon.sns.conditions.StringEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class SnsConfigurationTest {

    @Test
    void statementsRouteEventsByTheirEventType() {
        SnsConfiguration configuration = SnsConfiguration.fromJson("{\"Version\":\"2014-09-24\",\"Statement\":["
                + "{\"Topic\":\"arn:aws:sns:us-east-1:1:a\",\"Condition\":{\"StringEquals\":{\"EventType\":[\"SystemEvent\",\"PacketLog\"]}}},"
                + "{\"Topic\":\"arn:aws:sns:us-east-1:1:b\",\"Condition\":{\"StringEquals\":{\"EventType\":\"AntiMalwareEvent\"}}}]}");

        Statement first = configuration.getStatements().get(0);
        // The first statement lists two event types as an array, while the second gives one as a
        // plain string; both forms must match.
        assertEquals(Arrays.asList("SystemEvent", "PacketLog"),
                ((StringEquals) first.getConditions().get("StringEquals")).getKeysAndValues().get("EventType"));
        assertTrue(first.matches(Collections.singletonMap("EventType", "PacketLog")));
        assertFalse(first.matches(Collections.singletonMap("EventType", "AntiMalwareEvent")));
        assertTrue(configuration.getStatements().get(1).matches(Collections.singletonMap("EventType", "AntiMalwareEvent")));
    }

    @Test
    void configurationsWithoutTopicsOrWithUnknownConditionsAreInvalid() {
        assertFalse(SnsConfiguration.isJSONValid("{\"Statement\":[{\"Condition\":{}}]}"));
        assertFalse(SnsConfiguration.isJSONValid("{\"Statement\":[{\"Topic\":\"t\",\"Condition\":{\"StringLike\":{\"EventType\":\"x\"}}}]}"));
        assertFalse(SnsConfiguration.isJSONValid("not json"));
        // Statement may be one object instead of an array, and a topic with no condition is valid;
        // a missing topic, an unknown condition such as StringLike, or text that is not JSON is
        // not.
        assertTrue(SnsConfiguration.isJSONValid("{\"Statement\":{\"Topic\":\"t\"}}"));
    }
}
