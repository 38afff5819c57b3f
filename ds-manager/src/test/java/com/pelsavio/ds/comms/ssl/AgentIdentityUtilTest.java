/*
 * Tests how AgentIdentityUtil reads agent and tenant GUIDs from certificate distinguished names,
 * and how it tells the primary tenant's issuer from a tenant issuer by whether an OU is present.
 */
package com.pelsavio.ds.comms.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.jupiter.api.Test;

class AgentIdentityUtilTest {
    private static final String AGENT = "6f1c2d3e-4a5b-4c6d-8e9f-0a1b2c3d4e5f";
    private static final String TENANT = "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d";

    @Test
    void agentAndTenantGuidsComeFromCommonNameAndUnit() {
        // The agent GUID is read from CN and the tenant GUID from OU; a name without OU gives a
        // null tenant.
        String subject = "CN=" + AGENT + ", OU=" + TENANT;
        assertEquals(UUID.fromString(AGENT), AgentIdentityUtil.parseAgentGUID(subject));
        assertEquals(UUID.fromString(TENANT), AgentIdentityUtil.parseTenantGUID(subject));
        assertNull(AgentIdentityUtil.parseTenantGUID("CN=" + AGENT));
    }

    @Test
    void bootstrapNamesCarryNoGuid() {
        // A CN that is not a UUID, and text that is not a distinguished name at all, both give
        // null rather than an exception.
        assertNull(AgentIdentityUtil.parseAgentGUID("CN=ds_agent, O=Example"));
        assertNull(AgentIdentityUtil.parseAgentGUID("not a name"));
    }

    @Test
    void issuersWithoutTenantAreThePrimaryTenant() {
        assertTrue(AgentIdentityUtil.isIssuerT0(new X500Name("CN=" + X509CredentialCache.T0_ISSUER_CN_VALUE)));
        X500Name tenantIssuer = new X500Name("CN=" + X509CredentialCache.T0_ISSUER_CN_VALUE + ", OU=" + TENANT);
        assertFalse(AgentIdentityUtil.isIssuerT0(tenantIssuer));
        // The tenant is returned as an upper-case string, not a UUID, and an issuer without OU
        // throws instead of returning null.
        assertEquals(TENANT.toUpperCase(), AgentIdentityUtil.parseTenantGUIDFromIssuerDN(tenantIssuer));
        assertThrows(IllegalArgumentException.class,
                () -> AgentIdentityUtil.parseTenantGUIDFromIssuerDN(new X500Name("CN=" + X509CredentialCache.T0_ISSUER_CN_VALUE)));
    }
}
