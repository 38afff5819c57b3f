/*
 * Names of TLS cipher suites, as string constants and three ordered arrays built from them.
 */
package com.pelsavio.ds.comms.ssl;

import com.google.common.collect.ObjectArrays;

public class TlsCiphers {

    public static final String TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 =
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384";

    public static final String TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 =
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";

    public static final String TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384 =
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384";

    public static final String TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256 =
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256";

    public static final String TLS_RSA_WITH_AES_256_CBC_SHA256 =
            "TLS_RSA_WITH_AES_256_CBC_SHA256";

    public static final String TLS_RSA_WITH_AES_128_CBC_SHA256 =
            "TLS_RSA_WITH_AES_128_CBC_SHA256";

    public static final String TLS_RSA_WITH_AES_256_CBC_SHA =
            "TLS_RSA_WITH_AES_256_CBC_SHA";

    public static final String TLS_RSA_WITH_AES_128_CBC_SHA =
            "TLS_RSA_WITH_AES_128_CBC_SHA";

    /**
     * ECDHE key-exchange suites, with the GCM ones listed before the CBC ones.
     */
    public static final String[] STRONG_CIPHERS = new String[] {
            TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
            TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
            TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,
            TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256
    };

    /**
     * Plain RSA key-exchange suites using AES in CBC mode.
     */
    public static final String[] FIPS_CIPHERS = new String[] {
            TLS_RSA_WITH_AES_256_CBC_SHA256,
            TLS_RSA_WITH_AES_128_CBC_SHA256,
            TLS_RSA_WITH_AES_256_CBC_SHA,
            TLS_RSA_WITH_AES_128_CBC_SHA,
    };

    /**
     * Strong suites first, then the FIPS ones: eight names in that order, with no duplicates.
     */
    public static final String[] DEFAULT_CIPHERS = ObjectArrays.concat(
            STRONG_CIPHERS,
            FIPS_CIPHERS,
            String.class);

    /**
     * Holds only constants, so it is never instantiated.
     */
    private TlsCiphers() {
    }
}
