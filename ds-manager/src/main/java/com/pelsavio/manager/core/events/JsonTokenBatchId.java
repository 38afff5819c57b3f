package com.pelsavio.manager.core.events;

import java.util.Objects;

/**
 * The position an agent gave a batch of JSON events: the token to send back to get the events
 * after it.
 */
public class JsonTokenBatchId {
    private final String jsonToken;

    public JsonTokenBatchId(String jsonToken) {
        this.jsonToken = jsonToken;
    }

    public String getJsonToken() {
        return jsonToken;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JsonTokenBatchId && Objects.equals(jsonToken, ((JsonTokenBatchId) o).jsonToken);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(jsonToken);
    }

    @Override
    public String toString() {
        return "JsonTokenBatchId[" + jsonToken + "]";
    }
}
