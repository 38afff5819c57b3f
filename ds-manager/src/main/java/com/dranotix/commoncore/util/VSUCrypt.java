package com.dranotix.commoncore.util;

import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.crypto.PrivateKey;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * Security updates of suites before 6 are encrypted with the key of the license they were issued
 * to; this decrypts one.
 */
public class VSUCrypt {

    private VSUCrypt() {
    }

    public static byte[] decrypt(byte[] bytes, PrivateKey licenseKey) throws GeneralSecurityException, UnsupportedEncodingException {
        return Crypt.decrypt(bytes, licenseKey);
    }
}
