/*
 * Request body for modifying a SAML identity provider, marshalled as the root element
 * "ModifySAMLIdentityProviderRequest" around one SAMLIdentityProvider. The provider is filled
 * through the setter or the chained with-method.
 */
package com.pelsavio.ds.platform.rest.object.samlidentityproviders;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifySAMLIdentityProviderRequest")
public class ModifySAMLIdentityProviderRequest {
    private SAMLIdentityProvider samlIdentityProvider;

    /**
     * required = true only affects a generated schema. A null provider is omitted from marshalled
     * XML under JAXB defaults.
     */
    @XmlElement(required = true)
    public SAMLIdentityProvider getSAMLIdentityProvider() {
        return samlIdentityProvider;
    }

    public void setSAMLIdentityProvider(SAMLIdentityProvider samlIdentityProvider) {
        this.samlIdentityProvider = samlIdentityProvider;
    }

    /**
     * Returns this for chaining. JAXB ignores it because it is not a setX method.
     */
    public ModifySAMLIdentityProviderRequest withSAMLIdentityProvider(SAMLIdentityProvider samlIdentityProvider) {
        this.samlIdentityProvider = samlIdentityProvider;
        return this;
    }
}
