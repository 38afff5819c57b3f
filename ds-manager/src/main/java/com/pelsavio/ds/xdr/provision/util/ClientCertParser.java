/*
 * Reads a PEM text holding a client certificate and its private key, and keeps the parsed key and
 * certificate on the instance. The getters expose these parsed values. parsePEMClientCertString
 * must be called first, and the getters return null for anything it did not find.
 */
package com.pelsavio.ds.xdr.provision.util;

import java.io.StringReader;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientCertParser {
    private static Logger log = LoggerFactory.getLogger(ClientCertParser.class);

    private static JcaPEMKeyConverter keyConverter = new JcaPEMKeyConverter();
    private static JcaX509CertificateConverter certificateConverter = new JcaX509CertificateConverter();

    private PrivateKeyInfo privateKeyInfo;
    private PrivateKey privateKey;
    private PEMKeyPair pemKeyPair;
    private X509CertificateHolder certHolder;
    private X509Certificate cert;

    public PrivateKeyInfo getPrivateKeyInfo() {
        return privateKeyInfo;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509CertificateHolder getX509CertificateHolder() {
        return certHolder;
    }

    public X509Certificate getX509Certificate() {
        return cert;
    }

    /**
     * Walks every PEM object in the string in order, and when the same kind appears more than once
     * the later one wins. A PKCS#8 key arrives as PrivateKeyInfo and a key pair block as
     * PEMKeyPair, and both end up as a JCA PrivateKey. Objects of other types are logged at debug
     * and skipped. Parse or conversion errors, including a null string, are logged and end the
     * loop, keeping whatever was already set. Fields are not cleared first, so values from an
     * earlier call on this instance count toward the result.
     */
    public boolean parsePEMClientCertString(String pemString) {
        try (final PEMParser pemParser = new PEMParser(new StringReader(pemString))) {
            Object object = pemParser.readObject();
            while (object != null) {
                if (object instanceof PrivateKeyInfo) {
                    this.privateKeyInfo = (PrivateKeyInfo) object;
                    this.privateKey = ClientCertParser.keyConverter.getPrivateKey(this.privateKeyInfo);
                } else if (object instanceof PEMKeyPair) {
                    this.pemKeyPair = (PEMKeyPair) object;
                    this.privateKeyInfo = this.pemKeyPair.getPrivateKeyInfo();
                    this.privateKey = ClientCertParser.keyConverter.getPrivateKey(this.pemKeyPair.getPrivateKeyInfo());
                } else if (object instanceof X509CertificateHolder) {
                    this.certHolder = (X509CertificateHolder) object;
                    this.cert =ClientCertParser.certificateConverter.getCertificate(this.certHolder);
                } else {
                    log.debug("Unknown type object: " + object.toString());
                }
                object = pemParser.readObject();
            }
        } catch (Exception ex) {
            log.error("Can not parse ClientCert, ", ex);
        }
        // True only when both a private key and a certificate are held; for example, a PEM with
        // just a certificate gives false.
        return this.privateKey != null && this.cert != null;
    }
}
