/*
 * Hashes passwords with PBKDF2-HMAC-SHA256 and checks stored values in three shapes: current
 * "$pbkdf2-sha256$" hashes, plain hex digests, and "$pbkdf2-md5"-style wrappers of such digests.
 * verify dispatches on the prefix and feeds either the password or its hex digest into derive.
 * upgradeHash wraps a bare digest without the password, and requiresUpgrade tells callers when to
 * rehash. legacyKind maps a hex length to a kind name and legacyDigest maps that name back to an
 * algorithm, so the two switches must stay in step.
 */
package com.dranotix.commoncore.util;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Password hashes. A hash is "$pbkdf2-sha256$iterations$salt$hash" (salt and hash in Base64).
 * Older stored values are plain hex digests of the password (MD5, SHA-1 or SHA-256 by their
 * length); they still verify, and upgradeHash turns one into
 * "$pbkdf2-&lt;digest&gt;$iterations$salt$hash", a PBKDF2 hash of the old digest, so the strong
 * form needs no password.
 */
public class HashService {

    static final String PREFIX = "$pbkdf2-";
    static final String CURRENT = "sha256";
    /**
     * Work factor for new hashes. Stored hashes keep their own count, and requiresUpgrade flags
     * those below this value.
     */
    static final int ITERATIONS = 310000;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;

    private HashService() {
    }

    /**
     * @throws NoSuchAlgorithmException when the JVM has no PBKDF2WithHmacSHA256
     */
    public static String hash(String password) throws NoSuchAlgorithmException {
        return pbkdf2(CURRENT, password, ITERATIONS);
    }

    /**
     * @return true when the stored value is the hash of the password
     */
    public static boolean verify(String password, String stored) {
        if (password == null || stored == null) {
            return false;
        }
        if (stored.startsWith(PREFIX)) {
            // After the prefix, "sha256$310000$salt$hash" splits into the kind, the iteration
            // count, the salt and the hash. Any other number of parts is rejected.
            String[] parts = stored.substring(PREFIX.length()).split("\\$");
            if (parts.length != 4) {
                return false;
            }
            String kind = parts[0];
            // Kind sha256 means the password itself was derived. Any other kind means its
            // lowercase hex digest was, which matches what upgradeHash fed in. An unknown kind
            // gives null.
            String input = CURRENT.equals(kind) ? password : legacyDigest(kind, password);
            if (input == null) {
                return false;
            }
            try {
                int iterations = Integer.parseInt(parts[1]);
                byte[] salt = Base64.getDecoder().decode(parts[2]);
                byte[] expected = Base64.getDecoder().decode(parts[3]);
                return MessageDigest.isEqual(expected, derive(input, salt, iterations));
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        String kind = legacyKind(stored);
        if (kind == null) {
            return false;
        }
        String digest = legacyDigest(kind, password);
        // Stored hex may be upper case, so it is lowered before the byte comparison against the
        // lowercase digest.
        return digest != null && MessageDigest.isEqual(digest.getBytes(StandardCharsets.US_ASCII), stored.toLowerCase().getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * @return true when the stored value is not a current hash
     */
    public static boolean requiresUpgrade(String stored) {
        if (stored == null || stored.isEmpty()) {
            return false;
        }
        if (stored.startsWith(PREFIX + CURRENT + "$")) {
            // Splitting the whole value puts the count at index 2, as in ["", "pbkdf2-sha256",
            // "310000", ...]. A value cut short, or one with a non-number there, counts as needing
            // an upgrade.
            String[] parts = stored.split("\\$");
            try {
                return Integer.parseInt(parts[2]) < ITERATIONS;
            } catch (RuntimeException e) {
                return true;
            }
        }
        // Any other $pbkdf2- kind, such as a wrapped md5 digest, reports true. upgradeHash leaves
        // those as they are, so only hash() on the password replaces them. Unrecognised text
        // reports false.
        return stored.startsWith(PREFIX) || legacyKind(stored) != null;
    }

    /**
     * @return a strong hash that verifies the same passwords as the stored value; the value itself
     *         when it cannot be upgraded without the password
     */
    public static String upgradeHash(String stored) {
        if (stored == null || stored.startsWith(PREFIX)) {
            return stored;
        }
        String kind = legacyKind(stored);
        if (kind == null) {
            return stored;
        }
        try {
            // The digest is lowered so the key matches the lowercase digest that verify computes
            // from the password.
            return pbkdf2(kind, stored.toLowerCase(), ITERATIONS);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("PBKDF2 is not available", e);
        }
    }

    /**
     * @return the agent hardening password as the agents receive it (see
     *         AgentHardeningPasswordUtilities)
     */
    public static String hashAgentHardeningPassword(String password) throws NoSuchAlgorithmException, JsonProcessingException {
        return AgentHardeningPasswordUtilities.create(password);
    }

    private static String pbkdf2(String kind, String input, int iterations) throws NoSuchAlgorithmException {
        byte[] salt = new byte[SALT_BYTES];
        // A fresh salt is made on each call, so hashing one password twice gives different
        // strings. verify reads the salt back from the stored value.
        SecurityUtilities.getSecureRandom().nextBytes(salt);
        Base64.Encoder b64 = Base64.getEncoder();
        return PREFIX + kind + "$" + iterations + "$" + b64.encodeToString(salt) + "$" + b64.encodeToString(deriveKey(input, salt, iterations));
    }

    static byte[] derive(String input, byte[] salt, int iterations) {
        try {
            return deriveKey(input, salt, iterations);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("PBKDF2 is not available", e);
        }
    }

    private static byte[] deriveKey(String input, byte[] salt, int iterations) throws NoSuchAlgorithmException {
        try {
            PBEKeySpec spec = new PBEKeySpec(input.toCharArray(), salt, iterations, HASH_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String legacyKind(String stored) {
        if (!stored.matches("[0-9a-fA-F]+")) {
            return null;
        }
        switch (stored.length()) {
        case 32:
            return "md5";
        case 40:
            return "sha1";
        case 64:
            // Named apart from sha256 so that a wrapped SHA-256 digest is not taken for a current
            // hash of the plain password.
            return "sha256digest";
        default:
            return null;
        }
    }

    private static String legacyDigest(String kind, String password) {
        String algorithm;
        switch (kind) {
        case "md5":
            algorithm = "MD5";
            break;
        case "sha1":
            algorithm = "SHA-1";
            break;
        case "sha256digest":
            algorithm = "SHA-256";
            break;
        default:
            return null;
        }
        try {
            byte[] d = MessageDigest.getInstance(algorithm).digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                // Each byte becomes two lowercase hex digits, negative bytes included: (byte) -1
                // becomes "ff". A SHA-1 digest therefore gives 40 characters, which legacyKind
                // recognises.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
