/*
 * Tests the parts of the PDF password protector: 32-byte password padding, RC4, turning literal
 * strings into AES-encrypted hex strings, and a parser that splits a PDF file into numbered
 * objects and a trailer.
 */
package com.dranotix.manager.core.reports;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class PdfPasswordProtectorTest
{
    @Test
    void passwordsArePaddedToThirtyTwoBytes()
    {
        // Padding copies the password bytes and fills the rest from PAD. So "ab" keeps 'a' at
        // index 0, and PAD[0] lands at index 2.
        byte[] p = PdfPasswordProtector.pad("ab");
        assertEquals(32, p.length);
        assertEquals('a', p[0]);
        assertEquals(PdfPasswordProtector.PAD[0], p[2]);
        // An empty password is padded to exactly PAD.
        assertArrayEquals(PdfPasswordProtector.PAD, PdfPasswordProtector.pad(""));
    }

    @Test
    void rc4MatchesTheKnownVector()
    {
        byte[] out = PdfPasswordProtector.rc4("Key".getBytes(StandardCharsets.US_ASCII), "Plaintext".getBytes(StandardCharsets.US_ASCII));
        // This is the well-known RC4 test vector for key "Key" and plaintext "Plaintext". hex
        // wraps the bytes in angle brackets as an uppercase PDF hex string.
        assertEquals("<BBF316E8D940AF0AD3>", PdfPasswordProtector.hex(out));
    }

    @Test
    void literalStringsWithEscapesBecomeEncryptedHexStrings() throws Exception
    {
        byte[] key = new byte[16];
        // The literal holds escaped parentheses, an escaped backslash and the octal escape \101,
        // which is 'A'. The name /Name must stay as it is.
        String out = PdfPasswordProtector.encryptStrings("<</T(a\\(b\\) \\\\ \\101)/N/Name/H<41>>>", key);
        assertTrue(out.startsWith("<</T<") && out.contains("/N/Name/H<") && out.endsWith(">>>"));
        // Skips the five characters "<</T<" and takes the hex digits of the first encrypted string
        // up to its closing bracket.
        String first = out.substring(5, out.indexOf('>', 5));
        byte[] data = PdfPasswordProtector.unhex(first);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The first 16 bytes of the encrypted data are the IV, and the rest is CBC ciphertext with
        // PKCS5 padding. Decrypting shows that the escapes were resolved before encryption.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
        assertEquals("a(b) \\ A", new String(c.doFinal(data, 16, data.length - 16), StandardCharsets.ISO_8859_1));
    }

    @Test
    void objectsAreFoundEvenWhenAStringHoldsTheirKeywords()
    {
        // Object 1's string contains "endobj" and "stream" inside parentheses, so the parser must
        // skip string contents. Object 2 has a 5-byte stream, matching its Length.
        String pdf = "%PDF-1.4\n1 0 obj\n<</Title(with endobj and stream)>>\nendobj\n2 0 obj\n<</Length 5>>stream\nab\ncd\nendstream\nendobj\n"
                        + "xref\n0 3\ntrailer\n<</Root 2 0 R/Size 3>>\nstartxref\n0\n%%EOF\n";
        StringBuilder trailer = new StringBuilder();
        // Objects are keyed by object number, and the text of the trailer dictionary is appended
        // to the builder passed in.
        TreeMap<Integer, PdfPasswordProtector.PdfObject> objects = PdfPasswordProtector.parse(pdf.getBytes(StandardCharsets.ISO_8859_1), trailer);
        assertEquals(2, objects.size());
        assertTrue(objects.get(1).dictionary.contains("with endobj and stream"));
        // An object without stream data has a null stream.
        assertEquals(null, objects.get(1).stream);
        assertEquals("ab\ncd", new String(objects.get(2).stream, StandardCharsets.ISO_8859_1));
        // reference returns the indirect reference stored under a key in the trailer.
        assertEquals("2 0 R", PdfPasswordProtector.reference(trailer.toString(), "Root"));
    }
}
