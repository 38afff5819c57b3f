package com.pelsavio.ds.crypto;

/**
 * Simple wrapper of private key string.
 */
public class PrivateKey {
    private String privateKey;

    public PrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getKeyString() {
        return privateKey;
    }
}
