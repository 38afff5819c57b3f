package com.dranotix.commoncore.util;

import java.security.SecureRandom;

/**
 * The process-wide source of secure random numbers; the first call seeds it, which may take a
 * moment, so callers touch it early.
 */
public class SecurityUtilities {

    private static volatile SecureRandom secureRandom;

    private SecurityUtilities() {
    }

    public static SecureRandom getSecureRandom() {
        SecureRandom r = secureRandom;
        if (r == null) {
            synchronized (SecurityUtilities.class) {
                if (secureRandom == null) {
                    SecureRandom sr = new SecureRandom();
                    sr.nextBytes(new byte[8]);
                    secureRandom = sr;
                }
                r = secureRandom;
            }
        }
        return r;
    }
}
