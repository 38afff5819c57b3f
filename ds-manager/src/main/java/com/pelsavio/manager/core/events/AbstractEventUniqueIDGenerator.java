package com.pelsavio.manager.core.events;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Unique IDs as the MD5 digest (32 hex digits) of the fields that identify an event. Subclasses
 * pick the fields; their order is part of the identity.
 */
public abstract class AbstractEventUniqueIDGenerator implements IEventUniqueIDGenerator {
    private static final char FIELD_SEPARATOR = '\u0001';

    /**
     * The values that identify the event described by params, in a fixed order.
     */
    public abstract List<Object> getUniqueFields(Map<String, Object> params);

    @Override
    public String computeUniqueID(Map<String, Object> params) {
        StringBuilder identity = new StringBuilder();
        for (Object field : getUniqueFields(params)) {
            identity.append(toText(field)).append(FIELD_SEPARATOR);
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(identity.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }

    private static String toText(Object field) {
        if (field == null) {
            return "null";
        }
        if (field instanceof Date) {
            return String.valueOf(((Date) field).getTime());
        }
        if (field instanceof byte[]) {
            StringBuilder hex = new StringBuilder();
            for (byte b : (byte[]) field) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        }
        return String.valueOf(field);
    }
}
