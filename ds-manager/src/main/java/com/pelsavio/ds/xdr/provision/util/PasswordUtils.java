/*
 * Holds the shared mask text that replaces hidden values, such as a client certificate or the cut
 * tail of a token.
 */
package com.pelsavio.ds.xdr.provision.util;

public class PasswordUtils {
    public static final String PASSWORD_MASK = "****";

    private PasswordUtils() {
        throw new IllegalStateException("Utility class");
    }
}
