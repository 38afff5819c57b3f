/*
 * Derives a 256-bit AES key from a secret with PBKDF2-HMAC-SHA256. It uses that key to wrap a raw
 * local key into the "lk:0:" string that MasterKeyClient.decryptMasterKey unwraps. When
 * encrypting, the caller passes the secret; when decrypting, it is read from the environment or
 * system properties.
 */
package com.pelsavio.ds.crypto;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class MasterKeyUtil {
    // placeholder salt
    private final static byte[] SALT = {
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00,
    };

    public static final String MASTER_KEY_PROPERTY_NAME = "encrypted.dmk";
    public static final String LOCAL_KEY_PREFIX = "lk:0:";

    /**
     * The result is LOCAL_KEY_PREFIX, then "%6%", then hex of version, IV length, IV and
     * ciphertext.
     */
    public static String encryptLocalKey(byte[] localKey, String localKeySecret) throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] pwdBasedKey = getPasswordBasedKey(localKeySecret);
        byte[] cipheredKEK = Crypt.encryptAES256GCM(localKey, pwdBasedKey);
        return LOCAL_KEY_PREFIX + Crypt.wrapAES256GCMCiphertext(cipheredKEK);
    }

    static byte[] getPasswordBasedKey(String localKeySecret) throws GeneralSecurityException {
        final String alg = "PBKDF2WithHmacSHA256";
        byte[] pwdBasedKey;
        // A null secret means it is read from LOCAL_KEY_SECRET.
        if (localKeySecret == null) {
            localKeySecret = getLocalKeySecretEnvVariable();
        }
        if (localKeySecret == null) {
            throw new GeneralSecurityException("LOCAL_KEY_SECRET environment variable is not set");
        }
        final int iterations = 10000;
        SecretKeyFactory skf = SecretKeyFactory.getInstance(alg);
        // A 256-bit length gives a 32-byte AES-256 key. Changing the secret, salt, iteration count
        // or length yields a different key, and existing "lk:0:" strings no longer decrypt.
        PBEKeySpec spec = new PBEKeySpec(localKeySecret.toCharArray(), SALT, iterations, 256);
        SecretKey key = skf.generateSecret(spec);
        pwdBasedKey = key.getEncoded();
        return pwdBasedKey;
    }

    static String getLocalKeySecretEnvVariable() {
        // Try system environment variables first, fall back to system properties.
        String localKeySecret = System.getenv("LOCAL_KEY_SECRET");
        // The environment variable takes precedence over a system property of the same name.
        if (localKeySecret == null) {
            localKeySecret = System.getProperty("LOCAL_KEY_SECRET");
        }
        return localKeySecret;
    }
}
