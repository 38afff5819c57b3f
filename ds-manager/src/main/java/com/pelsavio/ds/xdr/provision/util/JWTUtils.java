/*
 * Shortens a JWT to at most 200 characters and marks any cut with the password mask.
 */
package com.pelsavio.ds.xdr.provision.util;

import org.apache.commons.lang3.StringUtils;

public class JWTUtils {
    public static final int MAX_JWT_LENGTH = 200;

    private JWTUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * A 250-character token gives its first 200 characters plus "****", 204 in all. A
     * 150-character token comes back unchanged, and null or empty gives "".
     */
    public static String getTruncatedJWTString(final String originalJWT) {
        if (StringUtils.isEmpty(originalJWT)) {
            return "";
        }
        return originalJWT.substring(0, Math.min(originalJWT.length(), MAX_JWT_LENGTH)) + (originalJWT.length() > MAX_JWT_LENGTH ? PasswordUtils.PASSWORD_MASK : "");
    }
}
