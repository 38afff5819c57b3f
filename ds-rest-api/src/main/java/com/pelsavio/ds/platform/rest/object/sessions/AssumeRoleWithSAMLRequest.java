/*
 * Carries three strings, a SAML value, an identity provider and a role, and all three are marked
 * required in the XML binding. Each field has a setter and a chaining with-method. The SAML getter
 * fixes its element name to lowercase saml; otherwise JAXB would derive SAML from the property
 * name.
 */
package com.pelsavio.ds.platform.rest.object.sessions;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "AssumeRoleWithSAMLRequest")
public class AssumeRoleWithSAMLRequest {
    private String saml;
    private String identityProvider;
    private String role;

    @XmlElement(required = true, name = "saml")
    public String getSAML() {
        return saml;
    }

    public void setSAML(String saml) {
        this.saml = saml;
    }

    public AssumeRoleWithSAMLRequest withSAML(String saml) {
        this.saml = saml;
        return this;
    }

    @XmlElement(required = true)
    public String getIdentityProvider() {
        return identityProvider;
    }

    public void setIdentityProvider(String identityProvider) {
        this.identityProvider = identityProvider;
    }

    public AssumeRoleWithSAMLRequest withIdentityProvider(String identityProvider) {
        this.identityProvider = identityProvider;
        return this;
    }

    @XmlElement(required = true)
    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public AssumeRoleWithSAMLRequest withRole(String role) {
        this.role = role;
        return this;
    }
}
