package com.pelsavio.ds.certs;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a new key pair on each call with the JCA key pair generator of the key type (the
 * first installed provider that has one, so BouncyCastle's when it was inserted first for FIPS).
 */
public class DefaultKeyPairProvider implements IKeyPairProvider {
    private static final Logger logger = LoggerFactory.getLogger(DefaultKeyPairProvider.class);
    private static final SecureRandom secureRandom = new SecureRandom();

    /**
     * @throws IllegalArgumentException if no provider generates keys of the type, or of the length
     */
    @Override
    public KeyPair getKeyPair(String keyType, int keyLength) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(keyType);
            generator.initialize(keyLength, secureRandom);
            KeyPair keyPair = generator.generateKeyPair();
            logger.trace("Generated key pair; keyType={}, keyLength={}", keyType, keyLength);
            return keyPair;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Cannot generate a " + keyLength + "-bit " + keyType + " key pair", e);
        }
    }
}
