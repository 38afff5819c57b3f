package com.pelsavio.ds.comms;

import com.google.common.base.Preconditions;
import com.pelsavio.ds.comms.ssl.AgentIdentityUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.UUID;

/**
 * The agent identity. In the TLS implementation, we use the certificate chain for the TLS session, and use
 * the principle name to identify the agent.
 */
public class AgentIdentity {
    private final X509Certificate[] certificateChain;
    private final String principalName;
    private final UUID agentGUID;
    private final UUID tenantGUID;
    private final String sha1Fingerprint;
    /**
     * Volatile, so a change made by one thread is seen by readers on other threads without
     * locking.
     */
    private volatile boolean metricsOverIoTEnabled;

    public AgentIdentity(X509Certificate[] certificateChain) throws CertificateEncodingException {
        Preconditions.checkArgument(certificateChain != null && certificateChain.length > 0);
        // This is a shallow copy of the caller's array. Later changes to that array do not alter
        // this identity, but the certificate objects are shared.
        this.certificateChain = new X509Certificate[certificateChain.length];

        for (int i = 0; i < certificateChain.length; i++) {
            this.certificateChain[i] = certificateChain[i];
        }

        // Element 0 is treated as the agent's own certificate. The principal name, fingerprint and
        // key length all come from it.
        principalName = this.certificateChain[0].getSubjectDN().toString();

        // A CertificateEncodingException here propagates out of the constructor. The fingerprint
        // is null if no SHA1 digest is available.
        sha1Fingerprint = getFingerprint(this.certificateChain[0].getEncoded());

        UUID agentGUIDTmp = AgentIdentityUtil.parseAgentGUID(principalName);
        UUID tenantGUIDTmp = AgentIdentityUtil.parseTenantGUID(principalName);

        // Both GUIDs null is allowed and means unactivated. An agent GUID without a tenant GUID
        // means the primary tenant.
        if (agentGUIDTmp == null && tenantGUIDTmp != null) {
            // a tenant GUID without an agent GUID is an invalid identity
            throw new IllegalArgumentException("Agent GUID is null while tenant GUID is not");
        }

        agentGUID = agentGUIDTmp;
        tenantGUID = tenantGUIDTmp;

        metricsOverIoTEnabled = false;
    }

    /**
     * A fresh copy is returned so callers cannot reorder or replace the stored chain.
     */
    public X509Certificate[] getCertificateChain() {
        X509Certificate[] toReturn = new X509Certificate[certificateChain.length];
        for (int i = 0; i < certificateChain.length; i++) {
            toReturn[i] = certificateChain[i];
        }

        return toReturn;
    }

    public String getPrincipalName() {
        return principalName != null ? principalName : null;
    }

    public UUID getAgentGUID() {
        return agentGUID;
    }

    /**
     * Upper-case UUID text, or null when the principal held no agent GUID.
     */
    public String getDSMFriendlyAgentGUID() {
        return getAgentGUID() != null ? getAgentGUID().toString().toUpperCase() : null;
    }

    /**
     * Get the tenant GUID. This is null in primary tenant.
     *
     * @return the tenant GUID
     */
    public UUID getTenantGUID() {
        return tenantGUID;
    }

    public String getDSMFriendlyTenantGUID() {
        return getTenantGUID() != null ? getTenantGUID().toString().toUpperCase() : null;
    }

    public String getSha1Fingerprint() {
        return sha1Fingerprint;
    }

    /**
     * Get RSA public key length.
     * 
     * @return the length of the RSA public key or -1 if not RSA key.
     */
    public int getRSAPublicKeyLength() {
        PublicKey publicKey = certificateChain[0].getPublicKey();
        if (publicKey instanceof RSAPublicKey) {
            // The key length is the modulus bit length, for example 2048 for a 2048-bit RSA key.
            return ((RSAPublicKey) publicKey).getModulus().bitLength();
        }
        return -1;
    }

    /**
     * Whether agent metrics are sent over IoT; false by default.
     */
    public boolean getMetricsOverIoTEnabled() {
        return metricsOverIoTEnabled;
    }

    /**
     * Is used for agent metric collection feature.
     * 
     * @param metricsOverIoTEnabled - enable or not
     */
    public void setMetricsOverIoTEnabled(boolean metricsOverIoTEnabled) {
        this.metricsOverIoTEnabled = metricsOverIoTEnabled;
    }

    @Override
    public String toString() {
        // An identity with no GUIDs prints as "unactivated", otherwise as "tenant:agent", with
        // "primary" when there is no tenant GUID.
        if (tenantGUID == null && agentGUID == null) {
            return "unactivated";
        }

        if (agentGUID == null) {
            return "error";
        }

        String tenant = getTenantGUID() != null ? getTenantGUID().toString() : "primary";

        return tenant + ":" + agentGUID.toString() + " ,isAgentMetricCollectionEnabled:" + getMetricsOverIoTEnabled();
    }

    /*
     * IMPORTANT - if this implementation changes, the hashCode
     * needs to be updated so that it remains consistent
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (!(o instanceof AgentIdentity)) {
            return false;
        }

        // Equality looks only at the GUIDs; certificate chain, fingerprint and metrics flag are
        // ignored. Two unactivated identities are always equal.
        AgentIdentity other = (AgentIdentity) o;

        if (agentGUID == null && other.agentGUID == null
                && tenantGUID == null && other.tenantGUID == null) {
            return true;
        }

        if (agentGUID != null && agentGUID.equals(other.agentGUID)) {
            if (tenantGUID != null) {
                return tenantGUID.equals(other.tenantGUID);
            }

            return other.tenantGUID == null;
        }

        return false;
    }

    /*
     * IMPORTANT - if this implementation changes, the equals
     * needs to be updated so that they remain consistent
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        // The hash uses the same two GUIDs as equals, so equal identities hash alike.
        result = (prime * result) + ((tenantGUID == null) ? 0 : tenantGUID.hashCode());
        result = (prime * result) + ((agentGUID == null) ? 0 : agentGUID.hashCode());

        return result;
    }

    private String getFingerprint(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(bytes);
            byte[] digest = md.digest();

            StringBuilder stringBuf = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i != 0) {
                    stringBuf.append(":");
                }

                // Masking turns the signed byte into 0..255, e.g. byte -1 becomes 255 and prints
                // as "FF".
                int b = digest[i] & 0xff;
                String hex = Integer.toHexString(b);

                // Single-digit values are zero-padded, e.g. 0x0a becomes "0A". A SHA-1 digest
                // yields 20 colon-separated pairs.
                if (hex.length() == 1) {
                    stringBuf.append("0");
                }

                stringBuf.append(hex.toUpperCase());
            }

            return stringBuf.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
