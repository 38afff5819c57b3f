package com.dranotix.manager.core.general;

import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Fingerprints of files and data, and the web console's own TLS credential.
 */
public class CredentialManager
{
    /** System property naming the key store (PKCS12 or JKS) of the web console's TLS port. */
    public static final String KEYSTORE_PROPERTY = "manager.keystore";
    /** System property holding that key store's password. */
    public static final String KEYSTORE_PASSWORD_PROPERTY = "manager.keystore.password";

    /**
     * The digest of a file in hex.
     *
     * @param algorithm a MessageDigest name, e.g. "SHA1" or "SHA-256"
     * @param colonSeparated upper-case byte pairs separated by colons (as certificate fingerprints
     *            are shown) instead of plain lower-case hex
     */
    public static String getFingerprint(File file, String algorithm, boolean colonSeparated)
        throws IOException, NoSuchAlgorithmException
    {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (InputStream in = new FileInputStream(file))
        {
            byte[] buffer = new byte[65536];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
            {
                digest.update(buffer, 0, n);
            }
        }
        return toHex(digest.digest(), colonSeparated);
    }

    /**
     * The digest of some bytes in hex; see getFingerprint(File, String, boolean).
     */
    public static String getFingerprint(byte[] data, String algorithm, boolean colonSeparated)
        throws NoSuchAlgorithmException
    {
        return toHex(MessageDigest.getInstance(algorithm).digest(data), colonSeparated);
    }

    static String toHex(byte[] bytes, boolean colonSeparated)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes)
        {
            if (colonSeparated && sb.length() > 0)
            {
                sb.append(':');
            }
            sb.append(String.format(colonSeparated ? "%02X" : "%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The private key and certificate chain of the web console, as PEM text, so that an agent on
     * the manager's own computer can be given the console's credential. The key store is the one
     * the start configures for the console port (KEYSTORE_PROPERTY); null when there is none.
     */
    public static String getDSMWebConsoleCredentialBlobString(TNSession session) throws Exception
    {
        String path = System.getProperty(KEYSTORE_PROPERTY);
        if (path == null || path.isEmpty() || !new File(path).isFile())
        {
            return null;
        }
        String password = System.getProperty(KEYSTORE_PASSWORD_PROPERTY, "");
        KeyStore keyStore = KeyStore.getInstance(path.toLowerCase(Locale.ENGLISH).endsWith(".jks") ? "JKS" : "PKCS12");
        try (InputStream in = new FileInputStream(path))
        {
            keyStore.load(in, password.toCharArray());
        }
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements())
        {
            String alias = aliases.nextElement();
            if (!keyStore.isKeyEntry(alias))
            {
                continue;
            }
            Key key = keyStore.getKey(alias, password.toCharArray());
            if (!(key instanceof PrivateKey))
            {
                continue;
            }
            StringBuilder pem = new StringBuilder();
            appendPEM(pem, "PRIVATE KEY", key.getEncoded());
            Certificate[] chain = keyStore.getCertificateChain(alias);
            if (chain != null)
            {
                for (Certificate certificate : chain)
                {
                    appendPEM(pem, "CERTIFICATE", certificate.getEncoded());
                }
            }
            return pem.toString();
        }
        return null;
    }

    private static void appendPEM(StringBuilder pem, String type, byte[] der)
    {
        pem.append("-----BEGIN ").append(type).append("-----\n");
        pem.append(Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der));
        pem.append("\n-----END ").append(type).append("-----\n");
    }
}
