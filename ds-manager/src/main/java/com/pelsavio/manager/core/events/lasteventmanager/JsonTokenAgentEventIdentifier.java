package com.pelsavio.manager.core.events.lasteventmanager;

import com.pelsavio.manager.core.events.JsonTokenBatchId;

/**
 * For events the agent sends in JSON batches: the token of the last batch fetched. Tokens are
 * handed out in order, so a later one is further on.
 */
public class JsonTokenAgentEventIdentifier extends AbstractAgentEventIdentifier {
    private final JsonTokenBatchId token;

    /**
     * @param agentIdentifier a {@link JsonTokenBatchId}, or the token text
     */
    public JsonTokenAgentEventIdentifier(Integer tenantId, Integer hostId, Object agentIdentifier) {
        super(tenantId, hostId);
        if (agentIdentifier instanceof JsonTokenBatchId) {
            this.token = (JsonTokenBatchId) agentIdentifier;
        } else if (agentIdentifier instanceof String) {
            this.token = new JsonTokenBatchId((String) agentIdentifier);
        } else {
            throw new IllegalArgumentException("Not a JSON event token: " + agentIdentifier);
        }
    }

    @Override
    public JsonTokenBatchId getAgentIdentifier() {
        return token;
    }

    /**
     * Every new token counts as further on; the agent never hands an older one out again.
     */
    @Override
    public boolean isAfter(IAgentEventIdentifier other) {
        return other == null || !token.equals(other.getAgentIdentifier());
    }
}
