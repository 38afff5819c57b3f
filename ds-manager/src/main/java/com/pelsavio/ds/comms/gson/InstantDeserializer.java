/*
 * Turns a Gson element into an Instant by checking the cases in order. JSON null comes first, then
 * JSON numbers read as epoch milliseconds, then trimmed text parsed as ISO-8601. Arrays and
 * objects are rejected.
 */
package com.pelsavio.ds.comms.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.time.Instant;
import java.time.format.DateTimeParseException;

/**
 * Reads an {@link Instant} from ISO-8601 text or from a number of epoch milliseconds. Null and
 * empty text give null.
 */
public class InstantDeserializer implements JsonDeserializer<Instant> {
    @Override
    public Instant deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (!json.isJsonPrimitive()) {
            throw new JsonParseException("Expected a date, got " + json);
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            // Only a real JSON number takes this path; for example, 1500 gives 1.5 seconds after
            // the epoch.
            return Instant.ofEpochMilli(primitive.getAsLong());
        }
        String text = primitive.getAsString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            // Quoted digits such as "1500" reach this point as text, which Instant.parse cannot
            // read, so they end in a JsonParseException.
            return Instant.parse(text);
        } catch (DateTimeParseException e) {
            throw new JsonParseException("Unparseable date: " + text, e);
        }
    }
}
