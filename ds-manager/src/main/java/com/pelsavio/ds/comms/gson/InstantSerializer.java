/*
 * Writes an Instant as the text of Instant.toString(), which InstantDeserializer reads back
 * through Instant.parse. A null Instant is written as JSON null.
 */
package com.pelsavio.ds.comms.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.Instant;

/**
 * Writes an {@link Instant} as ISO-8601 text, such as "2021-03-04T05:06:07Z".
 */
public class InstantSerializer implements JsonSerializer<Instant> {
    @Override
    public JsonElement serialize(Instant src, Type typeOfSrc, JsonSerializationContext context) {
        return src != null ? new JsonPrimitive(src.toString()) : JsonNull.INSTANCE;
    }
}
