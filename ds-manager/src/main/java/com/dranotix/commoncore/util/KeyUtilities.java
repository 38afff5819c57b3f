/*
 * Converts between Java certificate and private key objects and their DER or PEM encodings. DER
 * goes through the JDK's X.509 and key factories, and PEM through Bouncy Castle's parser and
 * writer. certFromPEM trims text down to one certificate block and hands it to certFromBytes. Each
 * method turns its checked failures into ExceptionAdapter, which these methods throw without
 * declaring it, so callers see only unchecked exceptions.
 */
package com.dranotix.commoncore.util;

import com.dranotix.commoncore.general.ExceptionAdapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Reads and writes certificates and private keys, in DER or PEM. A malformed certificate or key
 * is reported as an ExceptionAdapter around the parser's exception.
 */
public class KeyUtilities {

    private KeyUtilities() {
    }

    /**
     * @param bytes a DER certificate, or the text of a PEM one
     */
    public static X509Certificate certFromBytes(byte[] bytes) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The X.509 factory reads both binary DER and Base64 PEM with its header lines from
            // the same stream.
            return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bytes));
        } catch (GeneralSecurityException e) {
            throw new ExceptionAdapter(e);
        }
    }

    /**
     * @return the first certificate in the PEM text
     */
    public static X509Certificate certFromPEM(String pem) {
        int begin = pem == null ? -1 : pem.indexOf("-----BEGIN CERTIFICATE-----");
        if (begin < 0) {
            throw new ExceptionAdapter(new GeneralSecurityException("No certificate in the PEM text"));
        }
        int end = pem.indexOf("-----END CERTIFICATE-----", begin);
        // The block runs from the first BEGIN marker through its END marker, so surrounding text
        // such as tool output, and any later certificates, are dropped. Without an END marker the
        // rest of the text is passed on and the factory decides.
        String block = end < 0 ? pem.substring(begin) : pem.substring(begin, end + "-----END CERTIFICATE-----".length());
        return certFromBytes(block.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    public static PrivateKey privateKeyFromPEM(String pem) {
        return privateKeyFromPEM(pem, null);
    }

    /**
     * @return the first private key in the PEM text: PKCS#8 (encrypted with the password or
     *         not) or an OpenSSL key pair
     */
    public static PrivateKey privateKeyFromPEM(String pem, String password) {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            Object o;
            // Objects are read in order, and anything that is not a key, such as a certificate in
            // a combined file, is skipped. The first key of any of the four shapes wins.
            while ((o = parser.readObject()) != null) {
                if (o instanceof PrivateKeyInfo) {
                    return converter.getPrivateKey((PrivateKeyInfo) o);
                }
                if (o instanceof PEMKeyPair) {
                    return converter.getKeyPair((PEMKeyPair) o).getPrivate();
                }
                if (o instanceof PKCS8EncryptedPrivateKeyInfo) {
                    // Both encrypted shapes take the password. A null password becomes an empty
                    // one rather than failing here.
                    InputDecryptorProvider decryptor = new JceOpenSSLPKCS8DecryptorProviderBuilder().build(passwordChars(password));
                    return converter.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) o).decryptPrivateKeyInfo(decryptor));
                }
                if (o instanceof PEMEncryptedKeyPair) {
                    PEMKeyPair pair = ((PEMEncryptedKeyPair) o).decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(passwordChars(password)));
                    return converter.getKeyPair(pair).getPrivate();
                }
            }
            // Thrown inside the try so that it, like a null text or a wrong password, reaches the
            // caller wrapped in ExceptionAdapter.
            throw new GeneralSecurityException("No private key in the PEM text");
        } catch (Exception e) {
            throw new ExceptionAdapter(e);
        }
    }

    private static char[] passwordChars(String password) {
        return password == null ? new char[0] : password.toCharArray();
    }

    /**
     * @param encoded a PKCS#8 DER key
     * @param algorithm the key's algorithm, such as "RSA"
     */
    public static PrivateKey privateKeyFromBytes(byte[] encoded, String algorithm) {
        try {
            // The algorithm must match the key's, or the factory rejects the spec.
            return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new ExceptionAdapter(e);
        }
    }

    public static String writeCertToPEM(X509Certificate certificate) {
        return writePEM(certificate);
    }

    /**
     * @return the key (as PKCS#8) followed by the certificate
     */
    public static String writeKeyCertToPEM(PrivateKey key, X509Certificate certificate) {
        return writePEM(key, certificate);
    }

    private static String writePEM(Object... objects) {
        StringWriter sw = new StringWriter();
        // The writer is closed before the buffer is read, which flushes its output into the
        // StringWriter.
        try (JcaPEMWriter writer = new JcaPEMWriter(sw)) {
            for (Object o : objects) {
                if (o instanceof PrivateKey) {
                    // Keys are written as unencrypted PKCS#8 (a null encryptor), and other objects
                    // such as certificates as the writer encodes them. Each becomes its own PEM
                    // block, in argument order.
                    writer.writeObject(new org.bouncycastle.openssl.jcajce.JcaPKCS8Generator((PrivateKey) o, null));
                } else {
                    writer.writeObject(o);
                }
            }
        } catch (IOException e) {
            throw new ExceptionAdapter(e);
        }
        return sw.toString();
    }
}
