package com.pelsavio.ds.certs;

/**
 * The built-in settings of the manager's {@link CertificateAuthority}: RSA keys signed with
 * SHA256withRSA, a CA certificate valid for ten years and renewed in its last year, TLS server
 * certificates valid for two years and renewed in their last six months, all backdated by a day
 * for peers whose clocks run behind.
 */
public class DefaultCAConfigProvider implements ICAConfigProvider {

    static final int CA_CERT_VALIDITY_YEARS = 10;
    static final int CA_CERT_UPDATE_MONTHS_BEFORE_EXPIRY = 12;
    static final int TLS_SERVER_CERT_VALIDITY_YEARS = 2;
    static final int TLS_SERVER_CERT_UPDATE_MONTHS_BEFORE_EXPIRY = 6;
    static final int SKEW_BACK_HOURS = 24;
    static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    static final String TLS_SERVER_CERT_SUBJECT_DN = "CN=Security Manager";
    /** The CA signs with an RSA signer, so its key must be RSA. */
    static final String KEY_TYPE = "RSA";
    static final int KEY_LENGTH = 2048;

    @Override
    public int getCACertValidityYears() {
        return CA_CERT_VALIDITY_YEARS;
    }

    @Override
    public int getTlsServerCertValidityYears() {
        return TLS_SERVER_CERT_VALIDITY_YEARS;
    }

    @Override
    public int getSkewBackHours() {
        return SKEW_BACK_HOURS;
    }

    @Override
    public String getSignatureAlgorithm() {
        return SIGNATURE_ALGORITHM;
    }

    @Override
    public String getTlsServerCertSubjectDN() {
        return TLS_SERVER_CERT_SUBJECT_DN;
    }

    @Override
    public int getCAKeyLength() {
        return KEY_LENGTH;
    }

    @Override
    public String getCAKeyType() {
        return KEY_TYPE;
    }

    @Override
    public int getTLSServerKeyLength() {
        return KEY_LENGTH;
    }

    @Override
    public String getTLSServerKeyType() {
        return KEY_TYPE;
    }

    @Override
    public int getCACertUpdateMonthsBeforeExpiry() {
        return CA_CERT_UPDATE_MONTHS_BEFORE_EXPIRY;
    }

    @Override
    public int getTlsServerCertUpdateMonthsBeforeExpiry() {
        return TLS_SERVER_CERT_UPDATE_MONTHS_BEFORE_EXPIRY;
    }
}
