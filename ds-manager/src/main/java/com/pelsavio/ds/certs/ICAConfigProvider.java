package com.pelsavio.ds.certs;

/**
 * Certificate authority config provider.
 */
public interface ICAConfigProvider {

    /**
     * Get CA certificate validity in years.
     * 
     * @return CA certificate validity in years
     */
    int getCACertValidityYears();

    /**
     * Get TLS certificate validity in years.
     * 
     * @return TLS certificate validity in years
     */
    int getTlsServerCertValidityYears();

    /**
     * Get skew back hours.
     * 
     * @return skew back hours
     */
    int getSkewBackHours();

    /**
     * Get signature algorithm.
     * 
     * @return signature algorithm
     */
    String getSignatureAlgorithm();

    /**
     * Get TLS server certificate subject DN.
     * 
     * @return TLS server certificate subject DN
     */
    String getTlsServerCertSubjectDN();

    /**
     * Get CA key length.
     * 
     * @return CA key length
     */
    int getCAKeyLength();

    /**
     * Get CA keypair key type.
     * 
     * @return CA keypair key type
     */
    String getCAKeyType();

    /**
     * Get TLS server key length.
     * 
     * @return TLS server key length
     */
    int getTLSServerKeyLength();

    /**
     * Get TLS server key type.
     * 
     * @return TLS server key type
     */
    String getTLSServerKeyType();

    /**
     * Get the number of months before CA certificate expiry in which the
     * certificate is considered to be in its update period.
     *
     * @return the number of months before expiry
     */
    int getCACertUpdateMonthsBeforeExpiry();

    /**
     * Get the number of months before TLS Server certificate expiry in which the
     * certificate is considered to be in its update period.
     *
     * @return the number of months before expiry
     */
    int getTlsServerCertUpdateMonthsBeforeExpiry();
}
