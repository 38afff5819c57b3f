/*
 * Parses the JSON text of an SNS configuration into a version and a read-only list of statements,
 * each holding a topic, optional credentials and its conditions keyed by operator name. fromJson
 * walks the root's Statement entry, builds one StringEquals per condition block through
 * readKeysAndValues, and reads the credentials through optionalString. Parsing is all-or-nothing:
 * one bad statement or unknown operator aborts the whole configuration. isJSONValid runs the same
 * parse and only reports whether it threw.
 */
package com.pelsavio.manager.core.cloud.amazon.sns;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.pelsavio.manager.core.cloud.amazon.sns.conditions.StringEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Which events go to which SNS topics, written in the manner of an AWS policy:
 * <pre>
 * {"Version": "2014-09-24",
 *  "Statement": [{"Topic": "arn:aws:sns:...", "AccessKey": "...", "SecretKey": "...",
 *                 "Condition": {"StringEquals": {"EventType": ["SystemEvent", "PacketLog"]}}}]}
 * </pre>
 * A condition value may be one string or a list of strings. Only StringEquals conditions are
 * known.
 */
public class SnsConfiguration {
    private final String version;
    private final List<Statement> statements;

    SnsConfiguration(String version, List<Statement> statements) {
        this.version = version;
        // A read-only view over the list fromJson built; fromJson keeps no other reference to it,
        // so the statements cannot change afterward.
        this.statements = Collections.unmodifiableList(statements);
    }

    public String getVersion() {
        return version;
    }

    public List<Statement> getStatements() {
        return statements;
    }

    /**
     * Whether the text is a configuration this class can read.
     */
    public static boolean isJSONValid(String json) {
        // Every failure fromJson can raise (Gson syntax errors, IllegalStateException or
        // UnsupportedOperationException from a wrong JSON shape, the IllegalArgumentExceptions
        // below) is a RuntimeException, so catching that one type covers them all.
        try {
            fromJson(json);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * @throws JsonParseException or IllegalArgumentException when the text is not a configuration
     */
    public static SnsConfiguration fromJson(String json) {
        // A root that is an array or a primitive fails here; Version is optional and stays null
        // when absent.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        String version = root.has("Version") ? root.get("Version").getAsString() : null;
        JsonElement statementElement = root.get("Statement");
        if (statementElement == null) {
            throw new IllegalArgumentException("No Statement");
        }
        JsonArray statementArray;
        // A single statement object is accepted as well as an array; wrapping it lets the loop
        // below treat both forms the same way.
        if (statementElement.isJsonArray()) {
            statementArray = statementElement.getAsJsonArray();
        } else {
            statementArray = new JsonArray();
            statementArray.add(statementElement);
        }
        List<Statement> statements = new ArrayList<Statement>();
        for (JsonElement element : statementArray) {
            // Each statement must be an object, or the whole parse fails.
            JsonObject statement = element.getAsJsonObject();
            if (!statement.has("Topic")) {
                throw new IllegalArgumentException("A statement has no Topic");
            }
            // Keeps the conditions in JSON order, keyed by operator name.
            Map<String, ICondition> conditions = new LinkedHashMap<String, ICondition>();
            if (statement.has("Condition")) {
                for (Map.Entry<String, JsonElement> condition : statement.getAsJsonObject("Condition").entrySet()) {
                    // Any operator other than StringEquals rejects the configuration instead of
                    // being ignored.
                    if (!StringEquals.NAME.equals(condition.getKey())) {
                        throw new IllegalArgumentException("Unknown condition " + condition.getKey());
                    }
                    // The operator's value must be an object mapping attribute keys to one value
                    // or a list of values.
                    conditions.put(condition.getKey(), new StringEquals(readKeysAndValues(condition.getValue().getAsJsonObject())));
                }
            }
            // Topic is required and read as a string; AccessKey and SecretKey become null when
            // absent or JSON null.
            statements.add(new Statement(statement.get("Topic").getAsString(), optionalString(statement, "AccessKey"),
                    optionalString(statement, "SecretKey"), conditions));
        }
        return new SnsConfiguration(version, statements);
    }

    /**
     * Turns each key's value into a list: {"EventType": "SystemEvent"} gives [SystemEvent], and
     * ["A", "B"] gives [A, B]. An empty array gives an empty list, which StringEquals can never
     * match.
     */
    private static Map<String, List<String>> readKeysAndValues(JsonObject object) {
        Map<String, List<String>> keysAndValues = new LinkedHashMap<String, List<String>>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            List<String> values = new ArrayList<String>();
            if (entry.getValue().isJsonArray()) {
                for (JsonElement value : entry.getValue().getAsJsonArray()) {
                    values.add(value.getAsString());
                }
            } else {
                values.add(entry.getValue().getAsString());
            }
            keysAndValues.put(entry.getKey(), values);
        }
        return keysAndValues;
    }

    /**
     * Null for an absent member or a JSON null, so the caller does not have to tell those two
     * cases apart.
     */
    private static String optionalString(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }
}
