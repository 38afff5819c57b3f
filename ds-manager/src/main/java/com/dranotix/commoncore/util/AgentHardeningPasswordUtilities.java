package com.dranotix.commoncore.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Base64;

/**
 * The agent hardening password as it is stored and sent to agents: a JSON object
 * {"version":2, "salt":..., "iterations":..., "strongHash":...} in which strongHash is the Base64
 * PBKDF2-SHA256 hash of the password. Values stored before this format are the plain SHA-256 hex
 * digest of the password.
 */
public class AgentHardeningPasswordUtilities {

    static final int FORMAT_VERSION = 2;
    static final int ITERATIONS = 100000;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private AgentHardeningPasswordUtilities() {
    }

    static String create(String password) throws JsonProcessingException {
        byte[] salt = new byte[16];
        SecurityUtilities.getSecureRandom().nextBytes(salt);
        ObjectNode node = MAPPER.createObjectNode();
        node.put("version", FORMAT_VERSION);
        node.put("salt", Base64.getEncoder().encodeToString(salt));
        node.put("iterations", ITERATIONS);
        node.put("strongHash", Base64.getEncoder().encodeToString(HashService.derive(password, salt, ITERATIONS)));
        return MAPPER.writeValueAsString(node);
    }

    public static boolean isNewAgentHardeningPasswordFormat(String value) {
        return read(value) != null;
    }

    /**
     * @return the strong hash of a value in the new format, or null
     */
    public static String getStrongHash(String value) {
        JsonNode node = read(value);
        return node == null ? null : node.get("strongHash").asText();
    }

    private static JsonNode read(String value) {
        if (value == null || !value.trim().startsWith("{")) {
            return null;
        }
        try {
            JsonNode node = MAPPER.readTree(value);
            return node != null && node.hasNonNull("strongHash") ? node : null;
        } catch (JsonProcessingException e) {
            return null;
        }
    }
}
