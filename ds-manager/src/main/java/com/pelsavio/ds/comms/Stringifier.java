/*
 * Builds space-separated text from principals, or from the subject names of credential
 * certificates, and returns an empty string for null input.
 */
package com.pelsavio.ds.comms;

import java.security.Principal;
import java.util.Arrays;
import java.util.Set;

public final class Stringifier {
    private Stringifier() {
    }

    public static String stringify(Iterable<Principal> principals) {
        if (principals == null)
            return "";

        StringBuilder builder = new StringBuilder();
        for (Principal p : principals) {
            builder.append(p.toString());
            builder.append(" ");
        }
        // Trim removes the space after the last entry; an empty collection gives an empty string.
        return builder.toString().trim();
    }

    public static String stringify(Principal[] principals) {
        return principals != null ? stringify(Arrays.asList(principals)) : "";
    }

    public static String stringify(Set<X509Credential> creds) {
        if (creds == null)
            return "";

        StringBuilder builder = new StringBuilder();
        // Entries follow the Set's iteration order, so the output order depends on the Set
        // implementation.
        for (X509Credential cred : creds) {
            builder.append(cred.getCertificate().getSubjectDN().toString());
            builder.append(" ");
        }
        return builder.toString().trim();
    }
}
