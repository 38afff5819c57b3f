package com.pelsavio.ds.crypto;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

public class Crypt {
    public static final String PREFIX_ENCRYPTED_WITH_AES128_ECB_KEY = "%1%";
    public static final String PREFIX_ENCRYPTED_WITH_AES256_ECB_KEY = "%5%";
    public static final String PREFIX_ENCRYPTED_WITH_AES256_GCM_KEY = "%6%";
    static final int GCM_IV_LENGTH = 12;
    static final int GCM_TAG_LENGTH = 16;
    private static final byte[] BA_PREFIX_ENC_WITH_AES256_GCM_KEY = { 0x13, 0x39, 0x71, (byte) 0x9f, (byte) 0xD7, 0x11, 0x44, (byte) 0xf3 };
    private static final String KEY_GENERATE_ALGORITHM_MD5 = "MD5";
    private static final String KEY_GENERATE_ALGORITHM_SHA256 = "SHA-256";
    private static final SecureRandom secureRandom = new SecureRandom();

    /**
     * Default is useGCM, changing to use ECB
     * Default is set by useGCM, normally set true
     */
    private static boolean useGCM = true;
    public static void useGCM(boolean gcm) { useGCM = gcm; }
    public static boolean gcmInUse() { return useGCM; }

    public static boolean isEncrypted(String cipher) {
        if (StringUtils.isEmpty(cipher))
            return false;
        return cipher.startsWith(Crypt.PREFIX_ENCRYPTED_WITH_AES256_GCM_KEY) ||
            cipher.startsWith(Crypt.PREFIX_ENCRYPTED_WITH_AES256_ECB_KEY) ||
            cipher.startsWith(Crypt.PREFIX_ENCRYPTED_WITH_AES128_ECB_KEY);
    }

    /**
     * Entry point to encrypt a string by a PrivateKey.
     *
     * @param plainTextString String to be encrypted.
     * @param privateKey      The private key used to encrypt.
     * @return Encrypted string.
     * @throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException,
     *                                 IllegalBlockSizeException, UnsupportedEncodingException
     **/
    public static String encrypt(String plainTextString, PrivateKey privateKey)
            throws GeneralSecurityException, UnsupportedEncodingException {
        if (useGCM) {
            byte[] encrypted = encryptAES256GCM(plainTextString.getBytes("UTF8"), privateKey);
            return wrapAES256GCMCiphertext(encrypted);
        } else {
            byte[] encrypted = encryptAES256ECB(plainTextString.getBytes("UTF8"), privateKey);
            byte[] encoded = new Hex().encode(encrypted);
            return PREFIX_ENCRYPTED_WITH_AES256_ECB_KEY + new String(encoded, "UTF8");
        }
    }

    /**
     * Add the prefix for AES256-GCM encryption
     *
     * @param encrypted
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String wrapAES256GCMCiphertext(byte[] encrypted) throws UnsupportedEncodingException {
        byte[] encoded = new Hex().encode(encrypted);
        return PREFIX_ENCRYPTED_WITH_AES256_GCM_KEY + new String(encoded, "UTF8");
    }

    /**
     * Entry point to decrypt a string encrypted by a PrivateKey.
     *
     * @param encryptedString string encrypted by the PrivateKey object.
     * @param privateKey      The private key used to decrypt.
     * @return Original plain-text string.
     * @throws DecoderException, NoSuchAlgorithmException, GeneralSecurityException, UnsupportedEncodingException
     **/
    public static String decrypt(String encryptedString, PrivateKey privateKey)
            throws DecoderException, GeneralSecurityException, UnsupportedEncodingException {
        Decryptor decryptor;
        if (encryptedString.startsWith(PREFIX_ENCRYPTED_WITH_AES256_ECB_KEY))
            decryptor = Crypt::decrypt;
        else if (encryptedString.startsWith(PREFIX_ENCRYPTED_WITH_AES256_GCM_KEY))
            decryptor = Crypt::decryptAES256GCM;
        else if (encryptedString.startsWith(PREFIX_ENCRYPTED_WITH_AES128_ECB_KEY))
            decryptor = Crypt::decryptAES128ECB;
        else
            throw new NoSuchAlgorithmException("invalid encrypted string");
        byte[] decoded = decodeEncryptedString(encryptedString);
        byte[] decrypted = decryptor.decrypt(decoded, privateKey);
        return new String(decrypted, "UTF8");
    }

    /**
     * Take the encrypted string decode it and return it
     *
     * @param encryptedString
     * @return
     * @throws DecoderException
     * @throws UnsupportedEncodingException
     */
    public static byte[] decodeEncryptedString(String encryptedString) throws DecoderException, UnsupportedEncodingException {
        return new Hex().decode(encryptedString.substring(3).getBytes("UTF8"));
    }

    /**
     * Entry point to encrypt an array of bytes by a PrivateKey.
     * The returned data is prefixed if the encryptor uses the GCM option
     *
     * @param plainTextBytes array of bytes to be encrypted.
     * @param privateKey     The private key used to encrypt.
     * @return Encrypted array of bytes.
     * @throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException,
     *                                 IllegalBlockSizeException, UnsupportedEncodingException
     **/
    public static byte[] encrypt(byte[] plainTextBytes, PrivateKey privateKey)
            throws GeneralSecurityException, UnsupportedEncodingException {
        if (useGCM) {
            byte[] cipherText = encryptAES256GCM(plainTextBytes, privateKey);
            ByteBuffer byteBuffer = ByteBuffer.allocate(BA_PREFIX_ENC_WITH_AES256_GCM_KEY.length + cipherText.length);
            byteBuffer.put(BA_PREFIX_ENC_WITH_AES256_GCM_KEY);
            byteBuffer.put(cipherText);
            return byteBuffer.array();
        } else {
            return cryptECB(plainTextBytes, privateKey, Cipher.ENCRYPT_MODE, KEY_GENERATE_ALGORITHM_SHA256);
        }
    }

    /**
     * Computes RFC 2104-compliant HMAC signature.
     * The given string is a text that is to be signed in order to produce Signature.
     * The result is the output of the expression: {@code
     * Signature = Hex(SHA256(K XOR opad, SHA256(K XOR ipad, text)))
     * where
     * - Hex is a function that generates a 64-byte long string of hexadecimal characters
     * from its byte array argument
     * - SHA256 is a hashing function defined by the FIPS 180-2 standard
     * - K is the encoded signing key
     * - XOR is the exclusive-or operation
     * - ipad is the byte 0x36 repeated 64 times
     * - opad is the byte 0x5C repeated 64 times
     * }
     */
    public static String hmac(String plainTextString, PrivateKey privateKey) throws GeneralSecurityException, UnsupportedEncodingException {
        return hashHMACSHA256(plainTextString.getBytes("UTF-8"), privateKey);
    }

    private static String hashHMACSHA256(byte[] plainTextString, PrivateKey privateKey) throws GeneralSecurityException, UnsupportedEncodingException {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secretKey = new SecretKeySpec(privateKey.getKeyString().getBytes(), "HmacSHA256");
        sha256_HMAC.init(secretKey);
        return Hex.encodeHexString(sha256_HMAC.doFinal(plainTextString));
    }

    /**
     * Entry point to decrypt an array of bytes encrypted by a PrivateKey.
     * It can handle either ECB encrypted data or GCM format
     *
     * @param encryptedBytes array of bytes encrypted by the PrivateKey object.
     * @param privateKey     The private key used to decrypt.
     * @return Original plain-text bytes.
     * @throws GeneralSecurityException, UnsupportedEncodingException
     **/
    public static byte[] decrypt(byte[] encryptedBytes, PrivateKey privateKey)
            throws GeneralSecurityException, UnsupportedEncodingException {
        if (encryptedBytes.length < BA_PREFIX_ENC_WITH_AES256_GCM_KEY.length) {
            return cryptECB(encryptedBytes, privateKey, Cipher.DECRYPT_MODE, KEY_GENERATE_ALGORITHM_SHA256);
        }
        int match = 0;
        for (int i = 0; i < BA_PREFIX_ENC_WITH_AES256_GCM_KEY.length; i++) {
            if (encryptedBytes[i] == BA_PREFIX_ENC_WITH_AES256_GCM_KEY[i])
                match++;
            else
                break;
        }
        if (match == BA_PREFIX_ENC_WITH_AES256_GCM_KEY.length) {
            int cipherLen = encryptedBytes.length - BA_PREFIX_ENC_WITH_AES256_GCM_KEY.length;
            byte[] noprefix = new byte[cipherLen];
            System.arraycopy(encryptedBytes, BA_PREFIX_ENC_WITH_AES256_GCM_KEY.length, noprefix, 0, cipherLen);
            return decryptAES256GCM(noprefix, privateKey);
        } else {
            return cryptECB(encryptedBytes, privateKey, Cipher.DECRYPT_MODE, KEY_GENERATE_ALGORITHM_SHA256);
        }
    }

    public static byte[] encryptAES256GCM(byte[] plainTextBytes, byte[] key) throws GeneralSecurityException
    {
        SecretKeySpec spec = new SecretKeySpec(key, "AES");
        byte[] iv = new byte[GCM_IV_LENGTH];
        secureRandom.nextBytes(iv);
        GCMParameterSpec params = new GCMParameterSpec(GCM_TAG_LENGTH * Byte.SIZE, iv); // 128 bit auth tag length
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, spec, params);
        byte[] cipherText = cipher.doFinal(plainTextBytes);
        ByteBuffer byteBuffer = ByteBuffer.allocate(8 + iv.length + cipherText.length);
        byteBuffer.putInt(0);
        byteBuffer.putInt(iv.length);
        byteBuffer.put(iv);
        byteBuffer.put(cipherText);
        return byteBuffer.array();
    }

    public static byte[] decryptAES256GCM(byte[] ivAndCipherText, byte[] key) throws GeneralSecurityException, UnsupportedEncodingException {
        ByteBuffer byteBuffer = ByteBuffer.wrap(ivAndCipherText);
        // format version, currently not checked
        byteBuffer.getInt();
        int ivLength = byteBuffer.getInt();
        if (ivLength < 0 || ivLength > 128)
            throw new UnsupportedEncodingException("Bad IV length: " + ivLength);
        byte[] iv = new byte[ivLength];
        byteBuffer.get(iv);
        byte[] cipherText = new byte[byteBuffer.remaining()];
        byteBuffer.get(cipherText);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_LENGTH * Byte.SIZE, iv));
        return cipher.doFinal(cipherText);
    }

    private static byte[] encryptAES256ECB(byte[] plainTextBytes, PrivateKey privateKey)
            throws GeneralSecurityException, UnsupportedEncodingException {
        return cryptECB(plainTextBytes, privateKey, Cipher.ENCRYPT_MODE, KEY_GENERATE_ALGORITHM_SHA256);
    }

    private static byte[] encryptAES256GCM(byte[] plainTextBytes, PrivateKey privateKey)
            throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] key = generateKey(privateKey, KEY_GENERATE_ALGORITHM_SHA256);
        return encryptAES256GCM(plainTextBytes, key);
    }

    private static byte[] decryptAES256GCM(byte[] ivAndCipherText, PrivateKey privateKey)
            throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] key = generateKey(privateKey, KEY_GENERATE_ALGORITHM_SHA256);
        return decryptAES256GCM(ivAndCipherText, key);
    }

    private static byte[] decryptAES128ECB(byte[] encryptedBytes, PrivateKey privateKey)
            throws GeneralSecurityException, UnsupportedEncodingException {
        return cryptECB(encryptedBytes, privateKey, Cipher.DECRYPT_MODE, KEY_GENERATE_ALGORITHM_MD5);
    }

    private static byte[] cryptECB(byte[] message, PrivateKey privateKey, int encryptMode, String keyGenAlgorithm) throws GeneralSecurityException, UnsupportedEncodingException {
        // Create a secret key.
        byte[] key = generateKey(privateKey, keyGenAlgorithm);
        SecretKeySpec spec = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(encryptMode, spec);
        return cipher.doFinal(message);
    }

    private static byte[] generateKey(PrivateKey privateKey, String keyGenAlgorithm) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest messageDigest = MessageDigest.getInstance(keyGenAlgorithm);
        messageDigest.update(privateKey.getKeyString().getBytes("UTF8"));
        return messageDigest.digest();
    }

    @FunctionalInterface
    private interface Decryptor {
        byte[] decrypt(byte[] encryptedBytes, PrivateKey privateKey)
            throws GeneralSecurityException, UnsupportedEncodingException;
    }
}
