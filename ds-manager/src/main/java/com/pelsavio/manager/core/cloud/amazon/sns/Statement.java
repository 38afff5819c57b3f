package com.pelsavio.manager.core.cloud.amazon.sns;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One statement of an SNS configuration: the topic that receives the events that meet all its
 * conditions (every event when it has none), and optionally the credentials to publish with.
 */
public class Statement {
    private final String topic;
    private final String accessKey;
    private final String secretKey;
    private final Map<String, ICondition> conditions;

    public Statement(String topic, String accessKey, String secretKey, Map<String, ICondition> conditions) {
        this.topic = topic;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.conditions = new LinkedHashMap<String, ICondition>(conditions);
    }

    public String getTopic() {
        return topic;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    /**
     * The conditions by operator name ("StringEquals").
     */
    public Map<String, ICondition> getConditions() {
        return conditions;
    }

    public boolean matches(Map<String, String> attributes) {
        for (ICondition condition : conditions.values()) {
            if (!condition.matches(attributes)) {
                return false;
            }
        }
        return true;
    }
}
