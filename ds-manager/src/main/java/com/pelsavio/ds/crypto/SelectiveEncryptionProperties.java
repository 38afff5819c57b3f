/*
 * A Properties subclass whose getProperty decrypts values carrying one of two prefixes. "$DMK$"
 * marks AES-256-GCM under a static master key shared by every instance. "$1$" marks two AES layers
 * with random noise between them, using keys that each instance generates from fixed seeds.
 * Encryption uses the master key when one is set and falls back to the seed scheme otherwise;
 * encryptIfRequired and encryptValueIfRequired move seed-encrypted values to the master key once
 * it exists. setEncryptedProperty marks the object dirty so that saveIfDirty writes it to a file,
 * and failures are logged rather than thrown.
 */
package com.pelsavio.ds.crypto;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Properties whose values can be stored encrypted, either with the master key
 * or with keys derived from fixed seeds.
 */
public class SelectiveEncryptionProperties extends Properties {
    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(SelectiveEncryptionProperties.class);

    private static final String HARDCODED_SEED_PREFIX = "$1$";
    private static final String DMK_PREFIX = "$DMK$";
    private static final long SEED1 = 24;
    private static final long SEED2 = 42;
    /**
     * This is static, so setMasterKey affects every instance; isKekConfigured only checks it for
     * null.
     */
    private static byte[] masterKey = null;
    /**
     * Both seed keys are built by generateKey, which returns null on failure; "$1$" values are
     * read back only with keys generated from the same seeds.
     */
    private SecretKey secretKey1 = null;
    private SecretKey secretKey2 = null;
    /**
     * Set only after a successful setEncryptedProperty, and cleared by a successful save or by
     * setDirty.
     */
    private boolean dirtyFlag = false;

    public SelectiveEncryptionProperties(){
        super();
        this.secretKey1 = generateKey(SEED1);
        this.secretKey2 = generateKey(SEED2);
    }

    public SelectiveEncryptionProperties(Properties defaults) {
        super(defaults);
        this.secretKey1 = generateKey(SEED1);
        this.secretKey2 = generateKey(SEED2);
    }

    @Override
    public String getProperty(String key) {
        String value = super.getProperty(key);

        return decryptValueIfRequired(value);
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        // The default value is also decrypted if it carries one of the prefixes.
        String value = super.getProperty(key, defaultValue);

        return decryptValueIfRequired(value);
    }

    public Object setEncryptedProperty(String key, String value) {
        try {
            if (isKekConfigured()) {
                value = encryptUsingKek(value);
            } else {
                value = encryptUsingSeed(value);
            }

            // The dirty flag is set only when encryption succeeded.
            this.dirtyFlag = true;
        } catch (Exception ex) {
            log.warn("Could not encrypt value for " + key + ", turn on debug logging for more information...");
            log.debug("Detailed error", ex);
        }

        // If encryption failed, the unencrypted value is stored here without marking the object
        // dirty.
        return super.setProperty(key, value);
    }

    public void encryptIfRequired(String key) {
        // This reads the raw stored value, bypassing decryption in the overridden getProperty.
        String value = super.getProperty(key);

        if (value == null) {
            return;
        }

        if (isEncryptedUsingKek(value)) {
            return;
        }

        try {
            if (isEncryptedUsingSeed(value)) {
                // Seed-encrypted values stay as they are unless a master key can replace them.
                if (!isKekConfigured()) {
                    return;
                }
                // Decrypting first means the master key wraps the plaintext, not the "$1$" string.
                value = decryptUsingSeed(value);
            }
        } catch (Exception ex) {
            log.error("Could not decrypt value for " + key, ex);
        }

        // Plain values also reach this point and are encrypted with whichever key is available.
        this.setEncryptedProperty(key, value);
    }

    public String decryptValueIfRequired(String value) {
        if (value == null) {
            return value;
        }

        if (!isEncrypted(value)) {
            return value;
        }
        try {
            if (isEncryptedUsingKek(value)) {
                value = decryptUsingKek(value);
            } else {
                value = decryptUsingSeed(value);
            }
        } catch (Exception ex) {
            // On failure, the still-encrypted string is returned.
            log.error("Could not decrypt value passed ", ex);
        }
        return value;
    }

    /**
     * Works like encryptIfRequired but returns the result without touching the map or the dirty
     * flag. For example, with a master key set, "abc" becomes "$DMK$%6%" plus hex; without one, a
     * "$1$" value comes back unchanged.
     */
    public String encryptValueIfRequired(String value) {
        if (value == null) {
            return value;
        }
        if (isEncryptedUsingKek(value)) {
            return value;
        }
        try {
            if (!isEncryptedUsingSeed(value)) {
                if (isKekConfigured()) {
                    value = encryptUsingKek(value);
                } else {
                    value = encryptUsingSeed(value);
                }
                return value;
            }
            if (isKekConfigured()) {
                value = decryptUsingSeed(value);
                value = encryptUsingKek(value);
            }
        } catch (Exception ex) {
            log.error("Could not encrypt value passed ", ex);
        }
        return value;
    }

    public boolean isDirty() {
        return this.dirtyFlag;
    }

    public void setDirty(boolean flag) {
        this.dirtyFlag = flag;
    }

    public void saveIfDirty(String file) {
        if (this.isDirty()) {
            try {
                try (FileOutputStream fileStream = new FileOutputStream(file)) {
                    this.store(fileStream, "");
                }
                // The flag is cleared only after store and close succeed, so a failed save is
                // tried again on the next call.
                this.setDirty(false);
            } catch (Exception ex) {
                log.error("Unable to save: " + file, ex);
            }
        }
    }

    public static byte[] getMasterKey() {
        return masterKey;
    }

    public static void setMasterKey(byte[] key) {
        masterKey = key;
    }

    public boolean isEncrypted(String value) {
        return isEncryptedUsingSeed(value) || isEncryptedUsingKek(value);
    }

    static void clearKey() {
        masterKey = null;
    }

    private boolean isKekConfigured(){
        return masterKey != null;
    }

    private String encryptUsingKek(String value) throws Exception {
        byte[] ciphered = Crypt.encryptAES256GCM(value.getBytes("UTF8"), masterKey);
        // decryptUsingKek removes DMK_PREFIX, and decodeEncryptedString then removes the "%6%"
        // that follows it.
        return DMK_PREFIX + Crypt.wrapAES256GCMCiphertext(ciphered);
    }

    private String decryptUsingKek(String value) throws Exception {
        if (masterKey == null) {
            throw new GeneralSecurityException("Found an encrypted value but do not have a key to decrypt it");
        }
        byte[] decoded = Crypt.decodeEncryptedString(value.substring(DMK_PREFIX.length()));
        byte[] decrypted = Crypt.decryptAES256GCM(decoded, masterKey);
        return new String(decrypted, "UTF8");
    }

    boolean isEncryptedUsingKek(String value) {
        // Callers check for null before calling this.
        return value.startsWith(DMK_PREFIX);
    }

    boolean isEncryptedUsingSeed(String value) {
        return value.startsWith(HARDCODED_SEED_PREFIX);
    }

    /**
     * The steps are AES with key 1, then noise insertion, then AES with key 2, then hex and the
     * prefix. decryptUsingSeed undoes them in reverse order.
     */
    private String encryptUsingSeed(String value) throws Exception {
        byte[] array = this.encryptArray(this.secretKey1, value.getBytes("UTF8"));
        byte[] noisy = this.insertNoise(array);
        byte[] wrapped = this.encryptArray(this.secretKey2, noisy);
        String encrypted = new String(Hex.encodeHex(wrapped));
        return HARDCODED_SEED_PREFIX + encrypted;
    }

    private String decryptUsingSeed(String value) throws Exception {
        value = value.substring(HARDCODED_SEED_PREFIX.length());
        byte[] encrypted = Hex.decodeHex(value.toCharArray());
        byte[] noisy = this.decryptArray(this.secretKey2, encrypted);
        byte[] quiet = this.stripNoise(noisy);
        byte[] array = this.decryptArray(this.secretKey1, quiet);
        return new String(array, "UTF8");
    }

    private byte[] encryptArray(SecretKey key, byte[] value) throws Exception {
        // "AES" uses the provider's default mode and padding, so input of any length is accepted.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(value);
    }

    private byte[] decryptArray(SecretKey key, byte[] value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(value);
    }

    private byte[] insertNoise(byte[] array) throws Exception {
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        // After each input byte, 1 to 4 noise bytes are written, so four bytes per input byte is
        // always enough.
        byte[] noise = new byte[array.length * 4];
        sr.nextBytes(noise);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (int i = 0, j = 0; i < array.length; i++) {
            os.write(array, i, 1);
            // The run length comes from the first noise byte itself. For example, 0x06 gives
            // 6&3=2, so n=3 bytes are written, starting with 0x06.
            int n = (noise[j] & 0x3) + 1;
            os.write(noise, j, n);
            j += n;
        }
        os.flush();
        os.close();
        return os.toByteArray();
    }

    private byte[] stripNoise(byte[] noisy) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (int i = 0; i < noisy.length; ) {
            os.write(noisy, i, 1);
            i++;
            // the first noise byte encodes the noise run length minus one
            int n = noisy[i] & 0x3;
            i += n + 1;
        }
        os.flush();
        os.close();
        return os.toByteArray();
    }

    private SecretKey generateKey(long seed) {
        try {
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            // The seed is set before the first nextBytes call.
            sr.setSeed(seed);
            byte[] array = new byte[32];
            sr.nextBytes(array);
            return new SecretKeySpec(array, "AES");
        } catch (Exception ex) {
            log.error("Could not generate key", ex);
            // A null key makes later cipher calls fail, and callers log that failure.
            return null;
        }
    }
}
