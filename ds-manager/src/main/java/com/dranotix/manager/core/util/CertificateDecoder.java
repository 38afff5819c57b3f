/*
 * Wraps one X509Certificate, which may be null, and turns its fields into values ready for
 * display. These are the distinguished names, the validity dates formatted for the context's
 * locale and time zone, a localized validity status, the serial number and digest fingerprints as
 * colon-separated hex, and PEM text. Each getter except getCertificate checks for a missing
 * certificate first and then returns "", null, 0 or false, so a decoder can be built for no
 * certificate at all. The validity methods read the clock when they are called, so repeated calls
 * can give different answers.
 */
package com.dranotix.manager.core.util;

import com.dranotix.commoncore.resources.ResourceManager;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

/**
 * The details of a certificate as the certificate screens and API show them: names, validity,
 * serial number, fingerprints, and the PEM text.
 */
public class CertificateDecoder {

    /**
     * May be null. All derived values fall back to an empty result instead of failing.
     */
    private final X509Certificate certificate;
    /**
     * Read only by getValidityString, and only when a certificate is present.
     */
    private final ResourceManager rm;
    /**
     * May be null. format then uses the JVM default locale and leaves the formatter on its default
     * time zone.
     */
    private final ILimitedContext context;

    public CertificateDecoder(X509Certificate certificate, ResourceManager rm, ILimitedContext context) {
        this.certificate = certificate;
        this.rm = rm;
        this.context = context;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public String getSubjectDN() {
        return certificate == null ? "" : certificate.getSubjectX500Principal().getName();
    }

    public String getIssuerDN() {
        return certificate == null ? "" : certificate.getIssuerX500Principal().getName();
    }

    public Date getNotBefore() {
        return certificate == null ? null : certificate.getNotBefore();
    }

    public Date getNotAfter() {
        return certificate == null ? null : certificate.getNotAfter();
    }

    private String format(Date date) {
        if (date == null) {
            return "";
        }
        // The locale picks the date and time pattern, and the time zone picks which wall-clock
        // time is shown for the same instant.
        Locale locale = context != null ? context.getLocale() : Locale.getDefault();
        // MEDIUM for both parts gives date and time together. The exact pattern comes from the
        // locale, so the output is not stable across users.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
        if (context != null) {
            format.setTimeZone(context.getTimeZone());
        }
        return format.format(date);
    }

    public String getNotBeforeString() {
        return format(getNotBefore());
    }

    public String getNotAfterString() {
        return format(getNotAfter());
    }

    /**
     * Whether the certificate is within its validity now.
     */
    public boolean isValidNow() {
        if (certificate == null) {
            return false;
        }
        Date now = new Date();
        // Date.before and Date.after are strict, so both bounds are inclusive: a "now" exactly
        // equal to notBefore or notAfter counts as valid.
        return !now.before(certificate.getNotBefore()) && !now.after(certificate.getNotAfter());
    }

    /**
     * "Valid" or "Expired"/"Not yet valid", in the user's language.
     */
    public String getValidityString() {
        if (certificate == null) {
            return "";
        }
        Date now = new Date();
        // Tested before expiry, with the same inclusive bounds as isValidNow. A certificate counts
        // as expired only once now is strictly after notAfter.
        if (now.before(certificate.getNotBefore())) {
            return rm.getString("certificate.notYetValid");
        }
        return now.after(certificate.getNotAfter()) ? rm.getString("certificate.expired") : rm.getString("certificate.valid");
    }

    /**
     * The serial number in hex, bytes separated by ':'.
     */
    public String getSerialNumberString() {
        if (certificate == null) {
            return "";
        }
        // BigInteger.toByteArray gives the minimal big-endian two's-complement form. A sign byte
        // is added when the top bit would be set, so serial 128 becomes bytes 00 80 and prints as
        // "00:80".
        byte[] bytes = certificate.getSerialNumber().toByteArray();
        return colonHex(bytes);
    }

    public int getVersion() {
        return certificate == null ? 0 : certificate.getVersion();
    }

    public String getSignatureAlgorithm() {
        return certificate == null ? "" : certificate.getSigAlgName();
    }

    public String getPublicKeyAlgorithm() {
        return certificate == null ? "" : certificate.getPublicKey().getAlgorithm();
    }

    public String getSHA1Fingerprint() {
        return fingerprint("SHA-1");
    }

    public String getSHA256Fingerprint() {
        return fingerprint("SHA-256");
    }

    private String fingerprint(String algorithm) {
        if (certificate == null) {
            return "";
        }
        try {
            // The digest runs over the DER encoding. SHA-1 yields 20 bytes, so 59 characters with
            // colons, and SHA-256 yields 32 bytes, so 95 characters.
            return colonHex(MessageDigest.getInstance(algorithm).digest(certificate.getEncoded()));
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            return "";
        }
    }

    static String colonHex(byte[] bytes) {
        // Room for two hex digits plus a separator per byte. The result is one character shorter,
        // since no colon follows the last byte.
        StringBuilder s = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            // A colon goes before every byte except the first. An empty array yields "".
            if (s.length() > 0) {
                s.append(':');
            }
            // Masking turns the signed byte into 0..255, so byte -1 prints as "FF" and 10 as "0A".
            s.append(String.format("%02X", b & 0xFF));
        }
        return s.toString();
    }

    /**
     * The certificate as PEM text; empty when there is none or it cannot be encoded.
     */
    public String convertToBase64PEMString() throws IOException {
        if (certificate == null) {
            return "";
        }
        try {
            // The MIME encoder breaks lines at 64 characters with "\n" but adds no trailing
            // separator. That is why "\n" is written again before the END marker.
            String base64 = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(certificate.getEncoded());
            return "-----BEGIN CERTIFICATE-----\n" + base64 + "\n-----END CERTIFICATE-----\n";
        } catch (CertificateEncodingException e) {
            return "";
        }
    }
}
