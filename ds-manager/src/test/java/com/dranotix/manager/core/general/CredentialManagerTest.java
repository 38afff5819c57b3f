/*
 * Checks how byte arrays are rendered as hex and the digest fingerprint built on that rendering.
 */
package com.dranotix.manager.core.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CredentialManagerTest
{
    @Test
    void fingerprintsAreHexWithOrWithoutColons() throws Exception
    {
        // Bytes are treated as unsigned, so -1 renders as FF. The colon-separated form is
        // uppercase and the plain form lowercase.
        assertEquals("0A:FF:00", CredentialManager.toHex(new byte[] { 10, -1, 0 }, true));
        assertEquals("0aff00", CredentialManager.toHex(new byte[] { 10, -1, 0 }, false));
        // The expected value is the well-known SHA-1 digest of "abc", so the algorithm name is
        // passed through and the lowercase form without colons is used.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
                        CredentialManager.getFingerprint("abc".getBytes(StandardCharsets.UTF_8), "SHA1", false));
    }
}
