package com.dranotix.manager.core.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The second factor of a sign-in: time-based codes (RFC 6238, HMAC-SHA1) and their one-time use.
 */
class OtpGeneratorTest {

    private static final byte[] SECRET = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

    @Test
    void codesMatchTheRfcVectors() throws Exception {
        // T = 59 s and T = 1111111109 s, 30-second steps, 8 digits
        assertEquals("94287082", OtpGenerator.generateTotp(SECRET, 59 / 30, 8));
        assertEquals("07081804", OtpGenerator.generateTotp(SECRET, 1111111109L / 30, 8));
        assertEquals("287082", OtpGenerator.generateTotp(SECRET, 59 / 30, 6));
    }

    @Test
    void aCodeIsGoodOnceAndOnlyNow() throws Exception {
        long now = OtpGenerator.currentCounter();
        String code = OtpGenerator.generateTotp(SECRET, now, 6);

        OtpValidationResponse first = OtpGenerator.validateTotp(code, SECRET, 6, 1, now - 5);
        assertTrue(first.isValid());
        assertEquals(now, first.getTotpCounter());

        // the same code again, with the step it used recorded, is refused
        OtpValidationResponse replay = OtpGenerator.validateTotp(code, SECRET, 6, 1, first.getTotpCounter());
        assertFalse(replay.isValid());
        assertEquals(first.getTotpCounter(), replay.getTotpCounter());

        // a code of long ago, a wrong length and no code are refused
        assertFalse(OtpGenerator.validateTotp(OtpGenerator.generateTotp(SECRET, now - 10, 6), SECRET, 6, 1, 0).isValid());
        assertFalse(OtpGenerator.validateTotp(code + "0", SECRET, 6, 1, 0).isValid());
        assertFalse(OtpGenerator.validateTotp(null, SECRET, 6, 1, 0).isValid());
    }

    @Test
    void base32SecretsRoundTrip() {
        String encoded = OtpGenerator.base32Encode(SECRET);
        assertEquals(new String(SECRET, StandardCharsets.US_ASCII),
                new String(OtpGenerator.base32Decode(encoded.toLowerCase() + " "), StandardCharsets.US_ASCII));
    }
}
