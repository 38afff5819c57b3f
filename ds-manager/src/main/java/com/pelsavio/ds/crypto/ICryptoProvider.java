package com.pelsavio.ds.crypto;

public interface ICryptoProvider {
    /**
     * Entry point to encrypt a string by a crypto-provider.
     *
     * @param plainTextString String to be encrypted.
     * @return Encrypted string.
     **/
    String encrypt(String plainTextString, Integer keyId) throws Exception;

    /**
     * Entry point to decrypt a string encrypted by a crypto-provider.
     *
     * @param encryptedString string encrypted by a crypto-provider.
     * @return Original plain-text string.
     **/
    String decrypt(String encryptedString, Integer keyId) throws Exception;

}
