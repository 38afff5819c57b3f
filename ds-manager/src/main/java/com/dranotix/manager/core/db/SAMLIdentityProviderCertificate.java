package com.dranotix.manager.core.db;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A certificate of a SAML identity provider, as its metadata lists it (a KeyDescriptor): what it
 * is used for ("signing", "encryption", or "" for both) and the certificate.
 */
public class SAMLIdentityProviderCertificate
{
    private final String use;
    private final X509Certificate certificate;

    public SAMLIdentityProviderCertificate(String use, X509Certificate certificate)
    {
        this.use = use == null ? "" : use;
        this.certificate = certificate;
    }

    public String getUse()
    {
        return use;
    }

    public X509Certificate getCertificate()
    {
        return certificate;
    }

    public String getSubjectDN()
    {
        return certificate.getSubjectX500Principal().getName();
    }

    public Date getValidFrom()
    {
        return certificate.getNotBefore();
    }

    public Date getValidUntil()
    {
        return certificate.getNotAfter();
    }
}
