package com.dranotix.manager.core.util;

import java.io.Serializable;

/**
 * One identity a SAML response asserts: a value of the Role attribute,
 * "&lt;identity provider URN&gt;,&lt;role URN&gt;". The URNs name a tenant's identity provider
 * ("urn:tenant:&lt;tenant GUID or primary&gt;:saml-provider:&lt;ID&gt;") and one of that tenant's
 * administrator roles ("urn:tenant:&lt;tenant GUID or primary&gt;:role:&lt;ID&gt;"). The display fields
 * (tenant, provider and role names) are filled in when the response resolves the identity.
 */
public class SAMLIdentity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String attributeValue = "";
    private String identityProviderURN = "";
    private String roleURN = "";

    private Integer tenantID;
    private String tenantName;
    private Long samlIdentityProviderID;
    private String identityProviderName;
    private Integer administratorRoleID;
    private String roleName;

    /**
     * Takes a Role attribute value; the two URNs are split at the first comma (a value without a
     * comma has no role URN).
     */
    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue == null ? "" : attributeValue.trim();
        int comma = this.attributeValue.indexOf(',');
        if (comma < 0) {
            identityProviderURN = this.attributeValue;
            roleURN = "";
        } else {
            identityProviderURN = this.attributeValue.substring(0, comma).trim();
            roleURN = this.attributeValue.substring(comma + 1).trim();
        }
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public String getIdentityProviderURN() {
        return identityProviderURN;
    }

    public String getRoleURN() {
        return roleURN;
    }

    public Integer getTenantID() {
        return tenantID;
    }

    public String getTenantName() {
        return tenantName;
    }

    public Long getSAMLIdentityProviderID() {
        return samlIdentityProviderID;
    }

    public String getIdentityProviderName() {
        return identityProviderName;
    }

    public Integer getAdministratorRoleID() {
        return administratorRoleID;
    }

    public String getRoleName() {
        return roleName;
    }

    void resolve(Integer tenantID, String tenantName, Long samlIdentityProviderID, String identityProviderName,
            Integer administratorRoleID, String roleName) {
        this.tenantID = tenantID;
        this.tenantName = tenantName;
        this.samlIdentityProviderID = samlIdentityProviderID;
        this.identityProviderName = identityProviderName;
        this.administratorRoleID = administratorRoleID;
        this.roleName = roleName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SAMLIdentity && ((SAMLIdentity) o).attributeValue.equals(attributeValue);
    }

    @Override
    public int hashCode() {
        return attributeValue.hashCode();
    }

    @Override
    public String toString() {
        return attributeValue;
    }

    // ------------------------------------------------------------------ URN parts

    /**
     * The parts of "urn:tenant:&lt;tenant&gt;:&lt;kind&gt;:&lt;ID&gt;": {tenant, ID} when the URN is of the kind,
     * else null.
     */
    static String[] parseURN(String urn, String kind) {
        if (urn == null) {
            return null;
        }
        String[] parts = urn.trim().split(":");
        if (parts.length != 5 || !"urn".equals(parts[0]) || !"tenant".equals(parts[1]) || !kind.equals(parts[3])
                || parts[2].isEmpty() || parts[4].isEmpty()) {
            return null;
        }
        return new String[] { parts[2], parts[4] };
    }
}
