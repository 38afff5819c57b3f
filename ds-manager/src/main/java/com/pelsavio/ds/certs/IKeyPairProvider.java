package com.pelsavio.ds.certs;

import java.security.KeyPair;

/**
 * Key pair provider.
 */
public interface IKeyPairProvider {

    /**
     * Get key pair.
     * 
     * @param keyType
     *            key type
     * @param keyLength
     *            key length
     * @return KeyPair
     */
    KeyPair getKeyPair(String keyType, int keyLength);
}
