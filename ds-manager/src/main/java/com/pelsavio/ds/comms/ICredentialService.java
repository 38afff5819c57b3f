package com.pelsavio.ds.comms;

import java.security.cert.X509Certificate;
import java.util.Set;

public interface ICredentialService {
    /**
     * The three checked exceptions separate three cases: no credentials, none usable for TLS, and
     * a failed retrieval.
     */
    Set<X509Credential> getTLSClientCredentialForTenant(String tenantID) throws X509CredentialNotFoundException,
            NoValidX509CredentialFoundException,
            X509CredentialRetrievalFailureException;

    /**
     * Get all client certificates in T0.
     *
     * @return a certificate chain.
     * @throws X509CredentialNotFoundException
     * @throws NoValidX509CredentialFoundException
     * @throws X509CredentialRetrievalFailureException
     */
    Set<X509Credential> getTLSClientCredentialForT0() throws X509CredentialNotFoundException,
            NoValidX509CredentialFoundException,
            X509CredentialRetrievalFailureException;

    /**
     * Get bootstrap certificates for agents that are highest in the trust chain
     * and ultimately are used to sign trust chains.
     * 
     * @return a certificate chain.
     * @throws BootstrapCredentialsException
     */
    Set<X509Certificate> getAgentBootstrapCerts() throws BootstrapCredentialsException;

    /**
     * Store an already-generated CA certificate if CA is supported.
     *
     * @param caCredential
     *            CA X509Credential
     * @return caCredential or exception
     */
    default X509Credential storeCACredential(X509Credential caCredential) {
        // The CA defaults all throw UnsupportedOperationException. Implementations without CA
        // support leave them as they are, so callers must expect it.
        throw new UnsupportedOperationException();
    }

    /**
     * Store an already-generated TLS Server certificate if CA is supported.
     * 
     * @param tlsServerCredential
     *            TLS Server X509Credential
     * @return tlsServerCredential or exception
     */
    default X509Credential storeTLSServerCredential(X509Credential tlsServerCredential) {
        throw new UnsupportedOperationException();
    }

    /**
     * Get all CA certificates.
     * 
     * @return a certificate chain.
     */
    default Set<X509Credential> getAllCACredentials() {
        throw new UnsupportedOperationException();
    }

    /**
     * Get all TLS Server certificates.
     * 
     * @return TLS Server certificate chain.
     */
    default Set<X509Credential> getAllTlsServerCredentials() {
        throw new UnsupportedOperationException();
    }

    /**
     * Declares no checked exceptions, unlike the credential getters above.
     */
    String getUserConfiguredPEMChain();
}
