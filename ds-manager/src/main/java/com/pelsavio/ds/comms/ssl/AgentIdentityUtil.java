package com.pelsavio.ds.comms.ssl;

import java.util.UUID;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Reads the GUIDs that agent certificates and their issuers carry in their distinguished names.
 * An activated agent's certificate names the agent GUID as its common name and, outside the
 * primary tenant, the tenant GUID as an organizational unit:
 * {@code CN=<agent GUID>, OU=<tenant GUID>}. The manager issues those certificates as
 * {@code CN=<X509CredentialCache.T0_ISSUER_CN_VALUE>} for the primary tenant (T0) and
 * {@code CN=<X509CredentialCache.T0_ISSUER_CN_VALUE>, OU=<tenant GUID>} for a tenant. Other names, such as the
 * bootstrap {@code CN=ds_agent, O=...}, carry no GUID.
 */
public final class AgentIdentityUtil {

    private AgentIdentityUtil() {
    }

    /**
     * The agent GUID of a certificate subject, or null when its common name is not a GUID.
     */
    public static UUID parseAgentGUID(String principalName) {
        X500Name name = toX500Name(principalName);
        return name != null ? firstGUID(name, BCStyle.CN) : null;
    }

    /**
     * The tenant GUID of a certificate subject, or null for the primary tenant and for names
     * without a GUID.
     */
    public static UUID parseTenantGUID(String principalName) {
        X500Name name = toX500Name(principalName);
        return name != null ? firstGUID(name, BCStyle.OU) : null;
    }

    /**
     * True when the issuer is the primary tenant's: it names no tenant GUID.
     */
    public static boolean isIssuerT0(X500Name issuer) {
        return firstGUID(issuer, BCStyle.OU) == null;
    }

    /**
     * The tenant GUID that a tenant issuer names, upper case as the manager stores it.
     *
     * @throws IllegalArgumentException when the issuer names no tenant GUID
     */
    public static String parseTenantGUIDFromIssuerDN(X500Name issuer) {
        UUID tenantGUID = firstGUID(issuer, BCStyle.OU);
        if (tenantGUID == null) {
            throw new IllegalArgumentException("Issuer names no tenant GUID: " + issuer);
        }
        return tenantGUID.toString().toUpperCase();
    }

    private static X500Name toX500Name(String principalName) {
        if (principalName == null || principalName.trim().isEmpty()) {
            return null;
        }
        try {
            return new X500Name(principalName);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static UUID firstGUID(X500Name name, ASN1ObjectIdentifier attribute) {
        for (RDN rdn : name.getRDNs(attribute)) {
            String value = IETFUtils.valueToString(rdn.getFirst().getValue()).trim();
            try {
                UUID guid = UUID.fromString(value);
                // UUID.fromString accepts short groups; only the canonical form counts
                if (guid.toString().equalsIgnoreCase(value)) {
                    return guid;
                }
            } catch (IllegalArgumentException e) {
                // not a GUID
            }
        }
        return null;
    }
}
