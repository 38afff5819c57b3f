/*
 * Loads a master key from a supplied string once, decrypts it, and uses it to AES-256-GCM encrypt
 * and decrypt strings in Crypt's prefixed hex form. decryptMasterKey unwraps the supplied string
 * in one of two ways: with a password-derived local key for the "lk:0:" form, or through AWS KMS
 * for the "kms:0:" form. getKey caches the result, including a null when no key is configured,
 * using a volatile flag and double-checked locking. clearKey forces the next call to read and
 * decrypt again.
 */
package com.pelsavio.ds.crypto;

import com.amazonaws.services.kms.AWSKMS;
import com.amazonaws.services.kms.AWSKMSClientBuilder;
import com.amazonaws.services.kms.model.DecryptRequest;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.function.Supplier;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Client that loads the encrypted master key and encrypts or decrypts values with it.
 *
 */
public class MasterKeyClient {
    protected final static Log log = LogFactory.getLog( MasterKeyClient.class );
    private byte[] mkey = null;
    /**
     * mkey is not volatile, but it is written before this volatile flag is set in getKey, so a
     * thread that sees the flag as true also sees the key.
     */
    private volatile boolean mkeyLoaded = false;

    private Supplier<String> masterKeyReader;


    public MasterKeyClient(Supplier<String> masterKeyReader) {
        this.masterKeyReader = masterKeyReader;
    }

    /**
     * Builds a new KMS client from the SDK's default configuration on every call.
     */
    protected static AWSKMS getClient() {
        return AWSKMSClientBuilder.defaultClient();
    }



    public String decrypt(String encryptedString) throws GeneralSecurityException, UnsupportedEncodingException, DecoderException
    {
        // Values without one of Crypt's prefixes pass through unchanged, so plain values keep
        // working.
        if (!Crypt.isEncrypted(encryptedString)) {
            return encryptedString;
        }
        byte[] kek = getKey();
        if (kek == null) {
            throw new GeneralSecurityException("Found an encrypted value but do not have a key to decrypt it");
        }
        // Decoding drops the three-character prefix and hex-decodes the rest into version, IV
        // length, IV and ciphertext, as written by Crypt.encryptAES256GCM.
        byte[] decoded = Crypt.decodeEncryptedString(encryptedString);
        byte[] decrypted = Crypt.decryptAES256GCM(decoded, kek);
        return new String(decrypted);
    }

    public String encrypt(String plaintextString) throws GeneralSecurityException, UnsupportedEncodingException, DecoderException
    {
        byte[] kek = getKey();
        // With no key, encrypt returns the plaintext as it is, while decrypt throws when it meets
        // an encrypted value.
        if (kek == null) return plaintextString;
        byte[] ciphered = Crypt.encryptAES256GCM(plaintextString.getBytes(), kek);
        return Crypt.wrapAES256GCMCiphertext(ciphered);
    }

    public boolean isConfigured() {
        // Before loading, this only checks that the supplied string is non-empty, without
        // decrypting it.
        return mkeyLoaded ? mkey != null : !masterKeyReader.get().isEmpty();
    }

    /**
     * Retrieving the kek and decrypt it on first use
     * @return
     * @throws GeneralSecurityException
     * @throws UnsupportedEncodingException
     * @throws DecoderException
     */
    protected byte[] getKey() throws GeneralSecurityException, UnsupportedEncodingException, DecoderException {
        // if the key is loaded, return it!
        if (mkeyLoaded)
            return mkey;

        // Otherwise, synchronized load it
        synchronized(this) {
            // If we waited to get the lock, subsequent load may have been
            // done, return quickly if so
            if (mkeyLoaded) {
                return mkey;
            }

            String kek = masterKeyReader.get();
            if (StringUtils.isEmpty(kek)) {
                // An empty or null string is cached as "no key", so the supplier is not read again
                // until clearKey.
                mkeyLoaded = true;
                mkey = null;
                return mkey;
            }

            // If decryption throws, the flag stays false and the next call tries again.
            mkey = decryptMasterKey(kek);
            mkeyLoaded = true;
            return mkey;
        }
    }

    /**
     * Decrypts a master key stored either as a local key or as a KMS ciphertext.
     *
     * @param kek
     * @return
     * @throws UnsupportedEncodingException
     * @throws GeneralSecurityException
     * @throws DecoderException
     */
    public static byte[] decryptMasterKey(String kek) throws UnsupportedEncodingException, GeneralSecurityException, DecoderException {
        if (kek.startsWith(MasterKeyUtil.LOCAL_KEY_PREFIX)) {
            // Passing null makes the password-based key come from LOCAL_KEY_SECRET.
            byte[] pwdBasedKey = MasterKeyUtil.getPasswordBasedKey(null);
            // After "lk:0:" is removed, the remainder is the "%6%" plus hex form that
            // MasterKeyUtil.encryptLocalKey writes.
            byte[] decoded = Crypt.decodeEncryptedString(kek.substring(MasterKeyUtil.LOCAL_KEY_PREFIX.length()));
            return Crypt.decryptAES256GCM(decoded, pwdBasedKey);
        } else if (kek.startsWith("kms:0:")) {
            // substring(6) removes the six characters of "kms:0:", leaving base64 ciphertext for
            // KMS.
            ByteBuffer cipherText = ByteBuffer.wrap(Base64.getDecoder().decode(kek.substring(6)));
            DecryptRequest decReq = new DecryptRequest().withCiphertextBlob(cipherText);
            ByteBuffer decryptedKey = getClient().decrypt(decReq).getPlaintext();
            return decryptedKey.array();
        }
        // Logs at most the first 10 characters of the string.
        log.error("Unexpected master key format -- starts with " + kek.substring(0, Math.min(kek.length(), 10)));
        throw new GeneralSecurityException("Invalid master key format");
    }

    public void setKeyForUnitTest(byte[] key) {
        mkeyLoaded = true;
        mkey = key;
    }

    public void clearKey() {
        mkeyLoaded = false;
        mkey = null;
    }
}
