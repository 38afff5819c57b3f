package com.dranotix.commoncore.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers for certificates kept in key stores.
 */
public class KeystoreUtilities {

    private KeystoreUtilities() {
    }

    /**
     * @return the SHA-256 digest of the encoded certificate as colon separated hex pairs
     */
    public static String getThumbprintSHA256(byte[] encoded) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(encoded);
        StringBuilder sb = new StringBuilder(digest.length * 3);
        for (int i = 0; i < digest.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(HexStringUtilities.toHex(digest[i]));
        }
        return sb.toString();
    }
}
