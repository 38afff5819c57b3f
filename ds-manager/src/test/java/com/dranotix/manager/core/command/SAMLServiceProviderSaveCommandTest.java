/*
 * Generates two certificate and key pairs once, then feeds the parse helpers the key in plain and
 * encrypted PKCS#8 form and the certificate as PEM. Results are compared through their encoded
 * bytes. Each rejected input is expected as a ValidationException, which holds for a bad
 * passphrase too, not only for malformed text.
 */
package com.dranotix.manager.core.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.Pair;
import com.dranotix.manager.core.util.SAMLUtilities;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The service provider's signing pair as the wizard and the API hand it in: the key is read in
 * each accepted form (an encrypted key only with its passphrase), and a key that is not the
 * certificate's is refused.
 */
class SAMLServiceProviderSaveCommandTest {

    /**
     * Built once for all tests: p1 is the certificate and p2 its private key; other supplies a key
     * that belongs to a different certificate.
     */
    private static Pair<X509Certificate, PrivateKey> pair;
    private static Pair<X509Certificate, PrivateKey> other;

    @BeforeAll
    static void keys() throws Exception {
        pair = SAMLUtilities.generateCertificatePrivateKeyPair(null, "manager.example", "Example", "IT", "admin@example.com");
        other = SAMLUtilities.generateCertificatePrivateKeyPair(null, "other", "", "", "");
    }

    /**
     * Encrypts the key as PKCS#8 with password-based SHA and three-key triple DES in CBC mode, and
     * returns the DER bytes that parsePrivateKey receives as Base64.
     */
    private static byte[] encrypted(PrivateKey key, String passphrase) throws Exception {
        OutputEncryptor encryptor = new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC)
                .build(passphrase.toCharArray());
        PKCS8EncryptedPrivateKeyInfo info = new PKCS8EncryptedPrivateKeyInfoBuilder(PrivateKeyInfo.getInstance(key.getEncoded())).build(encryptor);
        return info.getEncoded();
    }

    @Test
    void keysAreReadInEachForm() throws Exception {
        // Keys are compared by their encoded bytes, since the parsed object need not be the same
        // instance.
        byte[] expected = pair.p2.getEncoded();
        String plain = Base64.getEncoder().encodeToString(expected);
        // Unencrypted PKCS#8 as plain Base64 needs no passphrase, so null is passed.
        assertArrayEquals(expected, SAMLServiceProviderSaveCommand.parsePrivateKey(plain, null).getEncoded());

        String encrypted = Base64.getEncoder().encodeToString(encrypted(pair.p2, "secret"));
        assertArrayEquals(expected, SAMLServiceProviderSaveCommand.parsePrivateKey(encrypted, "secret").getEncoded());
        // A wrong passphrase and text that is not Base64 both surface as ValidationException.
        assertThrows(ValidationException.class, () -> SAMLServiceProviderSaveCommand.parsePrivateKey(encrypted, "wrong"));
        assertThrows(ValidationException.class, () -> SAMLServiceProviderSaveCommand.parsePrivateKey("not a key", null));

        // PEM framing with MIME Base64, which breaks lines, is accepted for the certificate.
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(pair.p1.getEncoded()) + "\n-----END CERTIFICATE-----\n";
        assertArrayEquals(pair.p1.getEncoded(), SAMLServiceProviderSaveCommand.parseCertificate(pem).getEncoded());
        // A bare Base64 string without PEM markers is expected to be refused.
        assertThrows(ValidationException.class, () -> SAMLServiceProviderSaveCommand.parseCertificate("bm90IGEgY2VydA=="));
    }

    @Test
    void theKeyMustBeTheCertificates() {
        // matches pairs a certificate's public key with a private key; the key from the other pair
        // gives false.
        assertTrue(SAMLServiceProviderSaveCommand.matches(pair.p1.getPublicKey(), pair.p2));
        assertFalse(SAMLServiceProviderSaveCommand.matches(pair.p1.getPublicKey(), other.p2));
    }
}
