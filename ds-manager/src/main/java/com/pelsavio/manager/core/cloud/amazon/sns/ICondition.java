package com.pelsavio.manager.core.cloud.amazon.sns;

import java.util.Map;

/**
 * A condition of an SNS configuration statement, tested against an event's attributes (such as
 * "EventType").
 */
public interface ICondition {
    boolean matches(Map<String, String> attributes);
}
