package com.dranotix.manager.core.security;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

/**
 * Time-based one-time codes (RFC 6238: HMAC-SHA1 over 30-second steps since the epoch, as
 * authenticator apps make them) for the administrators' second sign-in factor, and the base32
 * form the apps take secrets in.
 */
public class OtpGenerator {

    /** Seconds per time step. */
    public static final long TIME_STEP_SECONDS = 30L;

    private static final int[] POWERS_OF_TEN = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000 };

    private OtpGenerator() {
    }

    public static String base32Encode(byte[] data) {
        return new Base32().encodeToString(data).replace("=", "");
    }

    /**
     * Decodes a secret as users type it: case and spaces do not matter.
     */
    public static byte[] base32Decode(String encoded) {
        return new Base32().decode(encoded.replace(" ", "").toUpperCase(Locale.ROOT));
    }

    /**
     * The code of the secret for the time step.
     */
    public static String generateTotp(byte[] secret, long counter, int digits) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret, "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        int offset = hash[hash.length - 1] & 0x0f;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);
        StringBuilder code = new StringBuilder(Integer.toString(binary % POWERS_OF_TEN[digits]));
        while (code.length() < digits) {
            code.insert(0, '0');
        }
        return code.toString();
    }

    public static long currentCounter() {
        return System.currentTimeMillis() / 1000L / TIME_STEP_SECONDS;
    }

    /**
     * Checks the code against the time steps from window steps before now to window steps after,
     * skipping those not later than lastCounter (already used).
     *
     * @return valid with the matching step, or not valid with lastCounter
     */
    public static OtpValidationResponse validateTotp(String code, byte[] secret, int digits, int window, long lastCounter) {
        if (code == null || secret == null || secret.length == 0 || digits < 1 || digits >= POWERS_OF_TEN.length) {
            return new OtpValidationResponse(false, lastCounter);
        }
        String trimmed = code.trim();
        if (trimmed.length() != digits) {
            return new OtpValidationResponse(false, lastCounter);
        }
        long now = currentCounter();
        try {
            for (long counter = now - window; counter <= now + window; counter++) {
                if (counter <= lastCounter) {
                    continue;
                }
                // Compared in constant time, so the check does not tell how much of a code matched.
                if (MessageDigest.isEqual(generateTotp(secret, counter, digits).getBytes(), trimmed.getBytes())) {
                    return new OtpValidationResponse(true, counter);
                }
            }
        } catch (GeneralSecurityException e) {
            return new OtpValidationResponse(false, lastCounter);
        }
        return new OtpValidationResponse(false, lastCounter);
    }
}
